package elnonix

/** Where a run comes from: a plain flow (NONE), a project scenario, or a chain of scenarios. */
enum class RunKind { NONE, SCENARIO, CHAIN }

/** One run: its units run in order on each of its devices. [selections] are its mock picks. */
data class FlowRun(
    val kind: RunKind,
    val key: String,
    val name: String,
    val spec: RunSpec,
    val selections: List<String> = emptyList(),
) {
    val units: List<UnitSpec> get() = spec.units
}

/** The units of a run and the scenario that a flow's `scenario: NAME` line names. */
data class RunSpec(
    val key: String,
    val label: String,
    val units: List<UnitSpec>,
    val scenario: String? = null,
)

/** The DSL text of one unit with the suite it belongs to and its title. */
class ProjectContext(suite: String, title: String, val text: String) {
    val key = suite
    val label = title
}

/** Reads the optional `scenario: NAME` line of a flow's text. */
object RunSourceParser {
    class Parsed(val value: String?)

    fun parse(text: String) = Parsed(
        text.lineSequence().map(String::trim).firstOrNull { it.startsWith("scenario:") }?.removePrefix("scenario:"),
    )
}
