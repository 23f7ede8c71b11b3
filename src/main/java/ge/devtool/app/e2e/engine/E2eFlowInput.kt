package ge.devtool.app.e2e.engine

/**
 * One flow to run: its [name], the [path] it is shown under, its DSL text ([description]), and
 * the file it came from ([sourcePath]) and its project path ([unitPath]), when known. The steps are
 * read here, so a flow with an unknown step is refused before anything runs.
 */
data class E2eFlowInput(
    val name: String,
    val path: String,
    val description: String,
    val sourcePath: String?,
    val unitPath: String?,
) {
    /** Where failures point: the project path first, then the file, then the shown path. */
    val location: String get() = unitPath ?: sourcePath ?: path

    val steps: List<Step> = description.lines().mapIndexedNotNull { index, raw ->
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#") || line.startsWith("scenario:")) return@mapIndexedNotNull null
        val step = Step(index + 1, line)
        require(step.kind in KINDS) { "Unknown step \"$line\" at $location:${step.line}. Steps: ${KINDS.joinToString()}" }
        require(step.kind == "launch" || step.argument.isNotEmpty()) { "\"$line\" at $location:${step.line} needs an argument" }
        step
    }

    /** One line of a flow: its 1-based [line] number and its text. */
    data class Step(val line: Int, val text: String) {
        val kind: String get() = if (text.startsWith("sign in ")) "sign in" else text.substringBefore(' ')
        val argument: String get() = text.removePrefix(kind).trim()
    }

    companion object {
        val KINDS = listOf("launch", "tap", "type", "see", "screenshot", "sign in", "mock")
    }
}
