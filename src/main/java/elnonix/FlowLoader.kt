/*
 * Turns an input path into a ResolvedInput. A project folder goes through ProjectLoader and then
 * MockValidator. A single file, or a directory of .ds files, becomes one run per file.
 * Project-only options are rejected for non-project input before any file is read. baseDirectory
 * and findRoot find the folder behind an input, and findRoot walks up through parent folders to
 * the nearest project.
 */
package elnonix

import ge.devtool.app.model.DevicePlatform
import java.io.File
import java.util.Locale

/**
 * Resolves the raw input path (project folder, a `.ds` file, or a flows
 * directory) to runnable [FlowRun]s, building a project's derived run list
 * when given a project folder.
 */
object FlowLoader {

    fun load(
        file: File,
        options: CliOptions,
        logger: RunLogger,
        devicePlatformsFor: (Set<DevicePlatform>) -> List<DeviceTarget>
    ): ResolvedInput {
        // require throws IllegalArgumentException, so a missing path stops here before any project
        // or file check.
        require(file.exists()) { "Project folder, flow file or directory not found: ${file.absolutePath}" }
        if (ProjectLoader.isProject(file)) {
            val projectRun = ProjectLoader.load(file, options, logger, devicePlatformsFor)
            // The dynamic launch options are closed here only when the mock check fails.
            val mocks = try {
                MockValidator.check(
                    options,
                    projectRun.runs,
                    MockValidator.Input(projectRun.mockGroups, projectRun.networkMocks, MockValidator.defaultSource)
                )
            } catch (e: Throwable) {
                projectRun.dynamic?.close()
                throw e
            }
            // When check returns false (with --no-mocks, or with no selections and withMocks off),
            // networkMocks and mockGroups are replaced by empty lists, while scopedMocks pass on
            // unchanged. isMulti is true for every project.
            return ResolvedInput(
                runs = projectRun.runs,
                isMulti = true,
                networkMocks = if (mocks) projectRun.networkMocks else emptyList(),
                mockGroups = if (mocks) projectRun.mockGroups else emptyList(),
                scopedMocks = projectRun.scopedMocks,
                sourcePaths = sourcePaths(projectRun.runs, file),
                unitPaths = projectRun.unitPaths,
                preset = projectRun.preset,
                dynamic = projectRun.dynamic
            )
        }
        // The three project-only options are checked in this order, so only the first one that is
        // set gets reported.
        if (options.preset != null) {
            throw ConfigException("--preset needs a project folder as input.", true)
        }
        if (options.scenario != null) {
            throw ConfigException("--scenario needs a project folder as input.", true)
        }
        if (options.suiteName != null) {
            throw ConfigException("--suite needs a project folder as input.", true)
        }
        // A .zip path is refused here, before it would reach readRun and be read as DSL text.
        if (file.isFile && file.extension.equals("zip", ignoreCase = true)) {
            throw ConfigException("Regression bundles (.zip) are not run any more: run the project folder, e.g. `elnonix run e2e/ --suite NAME`.")
        }
        val flowFiles = listFlowFiles(file)
        val runs = flowFiles.map { flowFile -> readRun(flowFile) }
        // isMulti follows the input kind, so a directory holding a single flow file still counts
        // as multi.
        return ResolvedInput(
            runs = runs,
            isMulti = file.isDirectory,
            sourcePaths = flowFiles.associate { flowFile -> flowName(flowFile) to flowFile.absolutePath }
        )
    }

    /**
     * Returns null for a missing path. A file gives its absolute parent, so a relative name such
     * as x.ds still resolves to a folder.
     */
    fun baseDirectory(file: File): File? = when {
        !file.exists() -> null
        file.isDirectory -> file
        else -> file.absoluteFile.parentFile
    }

    /**
     * Preference order is the override, then the nearest project at or above the path, then
     * baseDirectory. Example: /w/p/flows/x.ds inside project /w/p gives /w/p. The result is null
     * only with no override and a missing path.
     */
    fun findRoot(file: File, directoryOverride: File?): File? =
        directoryOverride ?: (if (file.exists()) file else null)
            ?.let { start -> generateSequence(start.absoluteFile) { dir -> dir.parentFile }.firstOrNull(ProjectLoader::isProject) }
            ?: baseDirectory(file)

    /** A [ResolvedInput] over already-built runs. */
    fun forRuns(runs: List<FlowRun>): ResolvedInput {
        // Only one run needs units, so empty runs listed next to it pass this check.
        require(runs.any { it.units.isNotEmpty() }) { "Nothing to run: the runs have no units" }
        return ResolvedInput(
            runs = runs,
            isMulti = true
        )
    }

    /**
     * Each value has the form root!unitName. associate keeps the last run's entry when two runs
     * share a unit name.
     */
    private fun sourcePaths(runs: List<FlowRun>, rootFile: File): Map<String, String> = runs
        .asSequence()
        .flatMap { run -> run.units.asSequence() }
        .associate { unit -> unit.name to "${rootFile.absolutePath}!${unit.name}" }

    private fun listFlowFiles(path: File): List<File> {
        val files = if (path.isDirectory) {
            // listFiles returns null on an I/O error. orEmpty turns that into an empty list, so
            // the require below reports it. The extension test ignores case.
            path.listFiles()
                ?.filter { file -> file.isFile && file.extension.lowercase(Locale.ROOT) == "ds" }
                ?.sortedWith(FlowFileNameComparator())
                .orEmpty()
        } else {
            // A single path is used whatever its extension, apart from .zip, which was refused
            // earlier.
            listOf(path)
        }
        require(files.isNotEmpty()) { "No flow files found in: ${path.absolutePath}" }
        return files
    }

    /**
     * A file named only .ds has a blank base name, so it is called flow.
     */
    private fun flowName(file: File): String = file.nameWithoutExtension.ifBlank { "flow" }

    /**
     * The title falls back to the full name, so .ds gets suite flow and title .ds.
     */
    private fun readRun(file: File): FlowRun =
        makeRun(flowName(file), file.nameWithoutExtension.ifBlank { file.name }, file.readText())
}
