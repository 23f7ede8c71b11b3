package elnonix

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.model.wireJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.builtins.ListSerializer
import java.io.File

/** A scenario runs its units in order; [mocks] are its mock picks, [scopedMocks] rules served only when picked. */
@Serializable
data class Scenario(
    val id: String,
    val name: String = id,
    val units: List<String> = emptyList(),
    val mocks: List<String> = emptyList(),
    val scopedMocks: List<String> = emptyList(),
)

/** A chain runs its scenarios in order as one run. */
@Serializable
data class Chain(
    val id: String,
    val name: String = id,
    val scenarios: List<String> = emptyList(),
    val mocks: List<String> = emptyList(),
    val scopedMocks: List<String> = emptyList(),
)

/** A suite names the scenarios and chains it runs. */
@Serializable
data class Suite(val name: String, val runs: List<String> = emptyList())

/** A profile's tags choose the units it runs; its data overrides the project's dynamic data. */
@Serializable
data class Profile(val name: String, val tags: List<String> = emptyList(), val data: Map<String, String> = emptyMap())

@Serializable
data class RunRef(val kind: RunKind, val id: String)

/** The project as app.json and suites.json describe it. */
@Serializable
class RunScenario(
    val scenarios: List<Scenario> = emptyList(),
    val chains: List<Chain> = emptyList(),
    val suites: List<Suite> = emptyList(),
    private val presets: List<RunPreset> = emptyList(),
    val tags: Map<String, List<String>> = emptyMap(),
    val profiles: List<Profile> = emptyList(),
    val data: Map<String, String> = emptyMap(),
    val ignored: List<String> = emptyList(),
    /** Unit id to its flow text, from flows/. */
    @Transient val texts: Map<String, String> = emptyMap(),
) {
    /** Every scenario of the project, for a run that picks no suite. */
    val runs: List<RunRef> get() = scenarios.map { RunRef(RunKind.SCENARIO, it.id) }

    fun presets() = presets
}

/**
 * Reads a project folder: app.json (scenarios, chains, presets, tags, profiles, data, ignored),
 * suites.json, flows/ID.ds (one unit each), mocks/groups.json and mocks/rules.json.
 */
object MutationIgnoreScanner {
    class Scan(
        val warnings: List<String>,
        val project: RunScenario,
        val profiles: List<Profile>,
        val dynamicData: Map<String, String>,
        val ignores: Set<String>,
        val networkMocks: List<NetworkMock>,
        val mockGroups: List<MockGroup>,
        /** Unit id to its flow file, relative to the project. */
        val paths: Map<String, String>,
    )

    fun isProject(file: File): Boolean = File(file, "app.json").isFile

    fun hasIgnoreFile(dir: File): Boolean = File(dir, "mutation-ignore.json").isFile

    fun scan(dir: File): Scan {
        val app = read(File(dir, "app.json"), RunScenario.serializer()) ?: RunScenario()
        val files = File(dir, "flows").listFiles { f -> f.isFile && f.extension == "ds" }.orEmpty().sortedWith(FlowFileNameComparator())
        val paths = files.associate { it.nameWithoutExtension to "flows/${it.name}" }
        val project = RunScenario(
            app.scenarios, app.chains, read(File(dir, "suites.json"), ListSerializer(Suite.serializer())).orEmpty(),
            app.presets(), app.tags, app.profiles, app.data, app.ignored, files.associate { it.nameWithoutExtension to it.readText() },
        )
        val warnings = buildList {
            app.scenarios.forEach { s -> s.units.filterNot(paths::containsKey).forEach { add("scenario \"${s.name}\" names the unit \"$it\", which has no flows/$it.ds") } }
            (app.tags.keys + app.ignored).filterNot(paths::containsKey).forEach { add("app.json names the unit \"$it\", which has no flows/$it.ds") }
        }
        return Scan(
            warnings, project, app.profiles, app.data, app.ignored.toSet(),
            read(File(dir, "mocks/rules.json"), ListSerializer(NetworkMock.serializer())).orEmpty(),
            read(File(dir, "mocks/groups.json"), ListSerializer(MockGroup.serializer())).orEmpty(),
            paths,
        )
    }

    private fun <T> read(file: File, serializer: KSerializer<T>): T? {
        if (!file.isFile) return null
        return try {
            wireJson.decodeFromString(serializer, file.readText())
        } catch (error: SerializationException) {
            throw CliException("${file.name}: ${error.message?.lineSequence()?.first()}")
        }
    }
}

object SuiteResolver {
    fun findSuite(project: RunScenario, name: String): Suite? = project.suites.firstOrNull { it.name == name }

    /** Each entry names a scenario, else a chain. */
    fun runsOf(suite: Suite, project: RunScenario): List<RunRef> = suite.runs.map { id ->
        project.scenarios.firstOrNull { it.id == id }?.let { RunRef(RunKind.SCENARIO, id) }
            ?: project.chains.firstOrNull { it.id == id }?.let { RunRef(RunKind.CHAIN, id) }
            ?: throw CliException("The suite \"${suite.name}\" names \"$id\", which is no scenario or chain of the project.")
    }
}

/** Builds the runs of the chosen refs: units chosen by the profile's tags, less ignored ones, with dynamic data filled in. */
object RunPlanner {
    class Request(val profiles: List<Profile>, val tags: List<String>?, val ignores: Set<String>, val dynamic: DynamicHandle?)

    fun plan(project: RunScenario, refs: List<RunRef>, request: Request): List<FlowRun> {
        val texts = project.texts
        fun units(scenario: Scenario) = scenario.units
            .filter { it in texts && it !in request.ignores }
            .filter { unit -> request.tags == null || project.tags[unit].orEmpty().any { it in request.tags } }
            .map { UnitSpec(ProjectContext(it, it, request.dynamic?.project(texts.getValue(it)) ?: texts.getValue(it))) }
        fun scenario(id: String) = project.scenarios.firstOrNull { it.id == id }
            ?: throw CliException("No scenario \"$id\" in the project.")
        val runs = refs.map { ref ->
            if (ref.kind == RunKind.CHAIN) {
                val chain = project.chains.first { it.id == ref.id }
                val parts = chain.scenarios.map(::scenario)
                FlowRun(RunKind.CHAIN, chain.id, chain.name, RunSpec(chain.id, chain.name, parts.flatMap(::units)), chain.mocks + parts.flatMap { it.mocks })
            } else {
                val scenario = scenario(ref.id)
                FlowRun(RunKind.SCENARIO, scenario.id, scenario.name, RunSpec(scenario.id, scenario.name, units(scenario)), scenario.mocks)
            }
        }
        if (request.tags != null && runs.all { it.units.isEmpty() }) {
            val profile = request.profiles.firstOrNull { it.tags == request.tags }?.name
            throw CliException("The profile \"$profile\" (tags ${request.tags.joinToString()}) chooses no unit of these runs.")
        }
        return runs
    }
}

/** Unit key to the unit's flow file within the project. */
object UnitPaths {
    fun of(runs: List<FlowRun>, paths: Map<String, String>): Map<String, String> =
        runs.flatMap { it.units }.mapNotNull { unit -> paths[unit.name()]?.let { unit.name() to it } }.toMap()
}

/** Which profile's data a projection uses; null takes the only profile, if there is one. */
data class ProjectionSettings(val profile: String?)

/** The dynamic data of one run: `${data:NAME}` in unit texts becomes its value until the handle closes. */
class DynamicHandle(private val values: Map<String, String>) : AutoCloseable {
    @Volatile
    private var open = true

    fun project(text: String): String {
        check(open) { "The dynamic data of this run is closed" }
        return Regex("""\$\{data:([A-Za-z0-9_.-]+)}""").replace(text) { match ->
            values[match.groupValues[1]] ?: throw CliException("No dynamic data \"${match.groupValues[1]}\" in app.json or the profile")
        }
    }

    override fun close() {
        open = false
    }
}

object DynamicProjection {
    /** Null when the project has no dynamic data at all. */
    fun open(profiles: List<Profile>, data: Map<String, String>, settings: ProjectionSettings): DynamicHandle? {
        val profile = settings.profile?.let { name -> profiles.first { it.name == name } } ?: profiles.singleOrNull()
        val values = data + profile?.data.orEmpty()
        return if (values.isEmpty()) null else DynamicHandle(values)
    }
}
