/*
 * Renders a RunSummary as JUnit XML text: one testsuite carrying schedule mode and exit code as
 * properties, then one testcase per flow. Passed flows without warnings become self-closing
 * testcases; the rest get a failure or skipped child and their warnings in system-out. Every
 * interpolated value goes through escapeXml, so it is redacted and then escaped.
 */
package elnonix

import ge.devtool.app.storage.SecretRedaction

internal object JUnitXmlReport {
    fun render(summary: RunSummary): String {
        val xml = StringBuilder()
        // Cancelled flows are added to the summary's failure count, so failures=2 with one
        // cancelled flow gives failures="3"; errors is always written as 0.
        val failures = summary.failures + summary.flows.count { it.status == FlowStatus.CANCELLED }
        xml.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        xml.appendLine("""<testsuite name="${summary.name.escapeXml()}" tests="${summary.flows.size}" failures="$failures" skipped="${summary.skipped}" errors="0">""")
        xml.appendLine("""  <properties>""")
        xml.appendLine("""    <property name="scheduleMode" value="${summary.scheduleMode.escapeXml()}"/>""")
        xml.appendLine("""    <property name="exitCode" value="${summary.exitCode}"/>""")
        xml.appendLine("""  </properties>""")
        summary.flows.forEach { flow ->
            xml.append("""  <testcase classname="${flow.sessionId.escapeXml()}" name="${flow.name.escapeXml()}"""")
            // The file attribute falls back to the flow id when the flow has no source path.
            val file = flow.sourcePath ?: flow.flowId
            xml.append(""" file="${file.escapeXml()}"""")
            if (flow.deviceSerial != null) xml.append(""" deviceSerial="${flow.deviceSerial.escapeXml()}"""")
            if (flow.externalKey != null) xml.append(""" externalKey="${flow.externalKey.escapeXml()}"""")
            // Only this case closes the testcase in place; every other status or any warning needs
            // a body, so the opening tag is closed with ">" below.
            if (flow.status == FlowStatus.PASSED && flow.warnings.isEmpty()) {
                xml.appendLine("/>")
                return@forEach
            }
            xml.appendLine(">")
            when (flow.status) {
                FlowStatus.PASSED -> Unit
                // FAILED and CANCELLED both emit a failure element, told apart by the type
                // attribute, which holds the status name.
                FlowStatus.FAILED -> xml.appendLine("""    <failure message="Flow failed" type="${flow.status.name.escapeXml()}">${failureText(flow).escapeXml()}</failure>""")
                FlowStatus.SKIPPED -> xml.appendLine("""    <skipped message="Flow skipped">${skippedText(flow).escapeXml()}</skipped>""")
                FlowStatus.CANCELLED -> xml.appendLine("""    <failure message="Flow cancelled" type="${flow.status.name.escapeXml()}">${failureText(flow).escapeXml()}</failure>""")
            }
            if (flow.warnings.isNotEmpty()) {
                // Warnings are joined one per line, each prefixed with "WARNING ", and escaped as
                // a single block.
                xml.appendLine("""    <system-out>${flow.warnings.joinToString("\n") { it.warningLine() }.escapeXml()}</system-out>""")
            }
            xml.appendLine("""  </testcase>""")
        }
        xml.appendLine("""</testsuite>""")
        return xml.toString()
    }

    /**
     * Builds plain text with status and name first, then key=value lines; device serial and source
     * path lines are left out when null, and the caller escapes the result.
     */
    private fun failureText(flow: FlowResult2): String = buildString {
        append("${flow.status.name}: ${flow.name}")
        append("\nflowId=${flow.flowId}")
        append("\nsessionId=${flow.sessionId}")
        if (flow.deviceSerial != null) append("\ndeviceSerial=${flow.deviceSerial}")
        if (flow.sourcePath != null) append("\nsourcePath=${flow.sourcePath}")
    }

    /**
     * Same layout as failureText, with a reason line right after the name when a skip reason is
     * present.
     */
    private fun skippedText(flow: FlowResult2): String = buildString {
        append("SKIPPED: ${flow.name}")
        if (flow.skipReason != null) append("\nreason=${flow.skipReason}")
        append("\nflowId=${flow.flowId}")
        append("\nsessionId=${flow.sessionId}")
        if (flow.deviceSerial != null) append("\ndeviceSerial=${flow.deviceSerial}")
        if (flow.sourcePath != null) append("\nsourcePath=${flow.sourcePath}")
    }
}

/**
 * Redaction sees the unescaped text. '&' is replaced first so the entities added by later
 * replacements are not escaped again; for example "<a&b>" becomes "&lt;a&amp;b&gt;".
 */
private fun String.escapeXml(): String = SecretRedaction.redact(this)
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&apos;")

private fun LogEntry.warningLine(): String = "WARNING $text"
