/*
 * Writes a run's artifacts into one directory: an events stream appended line by line, JSON
 * summary and reports passed through secret redaction, a JUnit XML file, and per-session
 * screenshot folders. The events writer is opened at construction and held until close, so close
 * must run after the last appendEvent.
 */
package elnonix

import ge.devtool.app.storage.SecretRedaction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import java.io.File
import java.io.PrintWriter
import kotlin.text.Regex

internal class ArtifactWriter private constructor(
    private val root: File,
    private val eventsFile: File,
) : AutoCloseable {
    private val json = Json { configureJson(this) }
    /**
     * Opening the events file without append mode replaces any existing content, so each writer
     * starts a fresh events stream.
     */
    private val writer = eventsFile.bufferedWriter().let { PrintWriter(it) }

    fun appendEvent(eventJson: String) {
        writer.println(eventJson)
        // Flushing after every line puts each event on disk as soon as it is appended, not only
        // when the buffer fills or close runs.
        writer.flush()
    }

    fun writeRunSummary(summary: RunSummary) {
        val element = SecretRedaction.redact(json.encodeToJsonElement(RunSummary.serializer(), summary))
        RunArtifacts.runJsonFile(root).writeText(json.encodeToString(JsonElement.serializer(), element))
    }

    fun writeMutationReport(data: ReportData) {
        File(root, "mutation.json").writeText(SecretRedaction.redact(ReportJsonMapper.map(data), json))
    }

    fun writeCoverageReport(data: ReportData) {
        File(root, "coverage.json").writeText(SecretRedaction.redact(ReportJsonMapper.map(data), json))
    }

    fun writeJunitXml(summary: RunSummary) {
        File(root, "junit.xml").writeText(JUnitXmlReport.render(summary))
    }

    fun screenshotsFor(sessionId: String): LocalScreenshotTarget = screenshotsIn(root, sessionId)

    override fun close() {
        writer.close()
    }

    companion object {
        private fun configureJson(builder: JsonBuilder) {
            builder.prettyPrint = true
            builder.encodeDefaults = true
        }

        fun screenshotsIn(dir: File, sessionId: String): LocalScreenshotTarget {
            // Each character other than a letter, digit, dot, underscore or hyphen becomes "_", so
            // session "emu/5554:1" maps to "screenshots/emu_5554_1".
            val relative = "screenshots/${sessionId.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
            val screenshots = File(dir, relative)
            screenshots.mkdirs()
            return LocalScreenshotTarget(screenshots, relative)
        }

        fun open(path: String?): ArtifactWriter? {
            // A null or blank path yields no writer and creates no directory, letting callers skip
            // artifact output entirely.
            if (path.isNullOrBlank()) return null
            val root = File(path)
            root.mkdirs()
            return ArtifactWriter(root, RunArtifacts.eventsFile(root))
        }
    }
}
