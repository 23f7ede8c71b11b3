/*
 * Builds a single-unit FlowRun from DSL text by wrapping one UnitSpec in a legacy RunSpec keyed by
 * the ProjectContext.
 */
package elnonix

/** A run, one flow unit, built from DSL text. */
fun makeRun(suite: String, title: String, text: String): FlowRun {
    val ctx = ProjectContext(suite, title, text)
    // An absent or whitespace-only scenario becomes null.
    val runScenario = RunSourceParser.parse(ctx.text).value
        ?.trim()
        ?.takeIf(String::isNotEmpty)
    val unit = UnitSpec(ctx)
    @Suppress("DEPRECATION")
    val legacy = RunSpec(
        key = ctx.key,
        label = ctx.label,
        units = listOf(unit),
        scenario = runScenario
    )
    return FlowRun(RunKind.NONE, ctx.key, ctx.label, spec = legacy)
}
