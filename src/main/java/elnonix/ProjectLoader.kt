package elnonix

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.model.MockSelection
import java.io.File

/**
 * Reads the project behind a `--flows` path and turns it into the work to run: scenarios, chains
 * and at most one suite. The typed planning is RunPlanner and the only warning-emitting read is
 * MutationIgnoreScanner.
 */
object ProjectLoader {

    /** Whether [file] is a project, as decided by the scanner. */
    fun isProject(file: File): Boolean = MutationIgnoreScanner.isProject(file)

    /**
     * Read the whole project and plan its work. Throws [CliException] for project/model problems
     * and [IllegalArgumentException] when the project has no runnable units.
     *
     * The callback is only handed on when a preset was requested.
     */
    fun load(
        file: File,
        cliOptions: CliOptions,
        logger: RunLogger,
        presetDevices: (Set<DevicePlatform>) -> List<DeviceTarget>
    ): ProjectRun {
        // Scan warnings are reported before any other output.
        val scan = MutationIgnoreScanner.scan(file)
        scan.warnings.forEach { logger.onWarn("warning: $it") }
        val project = scan.project

        checkExclusive(cliOptions)

        // --scenario takes precedence; resolveTarget returns a run or throws, so the suite is
        // resolved only when no scenario was named. A null here means "no suite chosen".
        val run = cliOptions.scenario?.let { resolveTarget(it, project) } ?: resolveSuite(cliOptions.suiteName, project)
        // This error is raised only when no suite or scenario was chosen and the project has no
        // runs of its own to fall back on.
        if (run == null && project.runs.isEmpty()) {
            throw CliException(
                "The project has no suites (suites.json). In Dev Scenario, add one on Home, then commit and push suites.json."
            )
        }

        // The preset is resolved before the dynamic handle opens, so a throw here leaves nothing
        // to close.
        val preset = cliOptions.preset?.let { RunPresetResolver.resolvePreset(it, project, presetDevices, logger) }

        // Without --profile, a profile is used only when exactly one exists. Otherwise there are
        // no tags.
        val profile = requireNamed("profile", cliOptions.profile, scan.profiles.map { it.name })?.let {
            scan.profiles.first { p -> p.name == it }
        }
        // From here until the return, every throw must close this handle. After the return, the
        // caller owns it.
        val dynamic: DynamicHandle? = DynamicProjection.open(scan.profiles, scan.dynamicData, ProjectionSettings(null))
        val plannerRequest = RunPlanner.Request(scan.profiles, profile?.tags, scan.ignores, dynamic)

        val runs: List<FlowRun>
        try {
            runs = RunPlanner.plan(project, run ?: project.runs, plannerRequest)
        } catch (e: Throwable) {
            // The handle is not returned on failure, so close it before the error leaves.
            dynamic?.close()
            throw e
        }

        // The summary is logged before the unit check, so an empty project still reports, e.g.
        // "[project] app.json · 2 scenarios · 1 chains · 0 units".
        val regression = "[project] ${file.name} · ${runs.count { it.kind == RunKind.SCENARIO }} scenarios · " +
            "${runs.count { it.kind == RunKind.CHAIN }} chains · ${runs.sumOf { it.units.size }} units" +
            (profile?.let { " · profile ${it.name}" } ?: "")
        logger.onInfo(regression)

        try {
            // require throws IllegalArgumentException; at least one run must carry units.
            require(runs.any { it.units.isNotEmpty() }) {
                "The regression list has no units to run: ${file.absolutePath}"
            }
        } catch (e: Throwable) {
            dynamic?.close()
            throw e
        }

        // One call on the union of the scenarios' and chains' scoped mocks.
        val scopedMocks = MockSelection.rules(
            project.scenarios.flatMap { it.scopedMocks } + project.chains.flatMap { it.scopedMocks }
        )
        return ProjectRun(
            runs = runs,
            preset = preset,
            dynamic = dynamic,
            networkMocks = scan.networkMocks,
            mockGroups = scan.mockGroups,
            scopedMocks = scopedMocks,
            unitPaths = UnitPaths.of(runs, scan.paths),
        )
    }

    /** At most one of --scenario and --suite may be given. */
    private fun checkExclusive(cliOptions: CliOptions) {
        if (cliOptions.scenario != null && cliOptions.suiteName != null) {
            throw CliException("--scenario and --suite can't be combined.")
        }
    }

    private fun resolveSuite(name: String?, project: RunScenario): List<RunRef>? {
        val suite = if (name != null) {
            SuiteResolver.findSuite(project, name)
                ?: throw CliException(
                    "No suite named \"$name\" in the project. Known: " +
                        project.suites.joinToString { it.name }.ifEmpty { "none" }
                )
        } else {
            // With no --suite: zero suites falls back to the project's runs, one is taken as is,
            // and several must be picked by name.
            when (project.suites.size) {
                0 -> return null
                1 -> project.suites.single()
                else -> throw CliException(
                    "Pick a suite with --suite NAME. Known: " + project.suites.joinToString { it.name }
                )
            }
        }
        val runs = SuiteResolver.runsOf(suite, project)
        // An empty chosen suite is an error, not a fall-back to the project's runs.
        if (runs.isEmpty()) throw CliException("The suite \"${suite.name}\" has nothing to run.")
        return runs
    }

    /** Resolves a scenario or chain by name to a single run. */
    private fun resolveTarget(name: String, project: RunScenario): List<RunRef>? {
        // Scenarios are searched first, so a name shared with a chain resolves to the scenario.
        project.scenarios.firstOrNull { it.name == name }?.let { return listOf(RunRef(RunKind.SCENARIO, it.id)) }
        project.chains.firstOrNull { it.name == name }?.let { return listOf(RunRef(RunKind.CHAIN, it.id)) }
        val known = (project.scenarios.map { it.name } + project.chains.map { it.name }).joinToString()
        throw CliException("No scenario or chain named \"$name\" in the project. Known: ${known.ifEmpty { "none" }}")
    }

    /** Without a name, a single known name is picked; a given name must be one of the known ones. */
    private fun requireNamed(kind: String, name: String?, known: List<String>): String? {
        if (name == null) return known.singleOrNull()
        if (name !in known) {
            throw CliException("No $kind named \"$name\" in the project. Known: ${known.joinToString().ifEmpty { "none" }}")
        }
        return name
    }
}
