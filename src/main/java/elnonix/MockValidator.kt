package elnonix

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockSelection
import ge.devtool.app.model.NetworkMock

/**
 * Fail-fast check that a flow's pinned mock selections exist in the project's
 * mocks.
 */
object MockValidator {

    /** The mock groups and network rules that the runs' selections are checked against. */
    data class Input(val groups: List<MockGroup>, val rules: List<NetworkMock>, val source: Source)

    /**
     * How a picked mock that no longer resolves is described to the user.
     * [where] names the project's mocks; [groupRemedy] / [ruleRemedy] are the
     * Dev Scenario steps that repair a stale pick.
     */
    data class Source(val where: String, val groupRemedy: String, val ruleRemedy: String)

    /**
     * Whether the project's mocks are used this run: false with `--no-mocks`,
     * [CliOptions.withMocks] when no run selects any mock, and true once every
     * selection resolves.
     */
    fun check(options: CliOptions, runs: List<FlowRun>, input: Input): Boolean {
        /**
         * With `--no-mocks`, selections are not validated at all and the mocks are unused.
         */
        if (options.noMocks) return false

        val runsToCheck = runs.filter { it.selections.isNotEmpty() }
        /**
         * When nothing is pinned, mocks are used only if asked for with withMocks.
         */
        if (runsToCheck.isEmpty()) return options.withMocks

        val missing = describeMissing(runsToCheck, input)
        /**
         * Any stale pick stops the run. The message offers `--no-mocks` as the way past it.
         */
        if (missing != null) throw ConfigException("$missing, or run with --no-mocks.")
        return true
    }

    private fun describeMissing(runs: List<FlowRun>, input: Input): String? {
        val liveGroups = input.groups.mapTo(HashSet()) { it.id }
        val liveRules = input.rules.mapTo(HashSet()) { it.id }
        val missingGroups = runs.flatMap { run ->
            MockSelection.groups(run.selections).filterNot(liveGroups::contains).map { run.name to it }
        }
        val missingRules = runs.flatMap { run ->
            MockSelection.rules(run.selections).filterNot(liveRules::contains).map { run.name to it }
        }
        // This counts every missing item except the one named. For example, 2 missing groups plus
        // 1 missing rule gives " (and 2 more)".
        val more = missingGroups.size + missingRules.size - 1
        val tail = if (more > 0) " (and $more more)" else ""
        val source = input.source
        // Missing groups are reported before missing rules, and only the first one is named.
        missingGroups.firstOrNull()?.let { return "\"${it.first}\" selects the mock group \"${it.second}\", which isn't in ${source.where}$tail. ${source.groupRemedy}" }
        missingRules.firstOrNull()?.let { return "\"${it.first}\" picks the mock rule \"${it.second}\", which isn't in ${source.where}$tail. ${source.ruleRemedy}" }
        return null
    }

    /** The default mock location: a project's `mocks/` folder. */
    val defaultSource = Source(
        where = "the project's mocks/ folder",
        groupRemedy = "In Dev Scenario, choose Track in Git on the group (Network ${"\u203a"} Groups) and commit mocks/",
        ruleRemedy = "In Dev Scenario, a picked rule in no group is saved to mocks/ by itself; for one in a group choose Track in Git on its group (Network ${"\u203a"} Groups); then commit mocks/. A rule that was removed is dropped in the scenario's Pick rules${"\u2026"}"
    )
}
