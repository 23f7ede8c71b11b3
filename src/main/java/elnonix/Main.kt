/*
 * Entry point of the command line: parses arguments into CliOptions, runs flows or prints a run
 * folder, and turns errors into exit codes. run dispatches on the first word; parse walks the rest
 * with one iterator, where each flag's helper consumes the flag's value, and gathers mutation
 * flags into a separate MutationCliOptions created by the first such flag. runFlows wires the
 * console log, a driver cache closed in finally, and an event sink on stdout into FlowCli. show
 * reads a run folder back, reporting damaged entries without stopping.
 */
package elnonix

import java.io.File
import java.io.PrintStream
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // exitProcess ends the JVM with whatever run returns, including the code a FlowFailure asks
    // for.
    exitProcess(Main.run(args.toList(), System.out, System.err))
}

internal object Main {
    val USAGE = """
        |usage: elnonix run PATH [flags]     run a .ds flow, a folder of flows or a project folder
        |       elnonix show RUN_DIR         print the flows of a run folder written with --artifact-root
        |flags:
        |  --suite NAME  --scenario NAME  --profile NAME  --preset NAME   pick from a project folder
        |  --platform android|ios|both   --device SERIAL   --physical-ios   --app-id ID
        |  --shard split|all   --max-devices N   --retries N   --fail-fast   --wait-timeout 10s
        |  --env KEY=VALUE   --host-files-root DIR   --mock-set NAME   --no-mocks   --with-mocks
        |  --android-driver-mode default|uiautomator   --no-android-fallback
        |  --ios-driver-mode default|wda   --no-ios-fallback
        |  --artifact-root DIR   --coverage   --timing   --timing-details   --pretty
        |  --mutate   --max-mutants N   --mutate-budget 30s|2m|750   --min-score N   --break UNIT
        |  --break-step N   --mutate-ignore FILE   --mutate-channels skip,alter   --mutate-split PART/OF
    """.trimMargin()

    private const val IOS_SDK_MESSAGE = "Add the Dev Scenario SDK to the app, or pass --ios-driver-mode wda to skip this check."

    /**
     * CliException, ConfigException included, and IllegalArgumentException, as thrown by device
     * lookups, end with 2; FlowFailure ends with its own code, and IllegalStateException, as
     * thrown when an agent does not answer, with 1; any other exception leaves run.
     */
    fun run(args: List<String>, out: PrintStream, err: PrintStream): Int = try {
        when (args.firstOrNull()) {
            "run" -> runFlows(parse(args.drop(1)), out)
            "show" -> show(File(args.getOrNull(1) ?: throw ConfigException("show needs a run folder.", true)), out, err)
            else -> throw ConfigException(args.firstOrNull()?.let { "Unknown command: $it" } ?: "Nothing to do.", true)
        }
    } catch (error: CliException) {
        err.println(error.message)
        if (error is ConfigException && error.showUsage) err.println(USAGE)
        2
    } catch (error: IllegalArgumentException) {
        err.println(error.message)
        2
    } catch (error: FlowFailure) {
        err.println(error.message)
        error.code
    } catch (error: IllegalStateException) {
        err.println(error.message)
        1
    }

    fun parse(args: List<String>): CliOptions {
        // An empty flowPath means no PATH yet; the first argument not starting with - fills it,
        // and a later bare word falls through to the flag switch and fails as an unknown flag.
        var options = CliOptions(flowPath = "")
        var mutation: MutationCliOptions? = null
        // Gathered apart and set on the mutation options after the loop, where these three fields
        // are replaced by what was gathered here.
        var breakUnits: Set<String>? = null
        var breakSteps: Set<Int>? = null
        var ignoreFile: String? = null
        val rest = args.iterator()
        fun value(flag: String) = if (rest.hasNext()) rest.next() else throw ConfigException("$flag needs a value.", true)
        // Rejects negatives and non-numbers: -1 and 3x both fail, 0 passes.
        fun number(flag: String) = value(flag).toIntOrNull()?.takeIf { it >= 0 } ?: throw ConfigException("$flag needs a whole number.", true)
        fun duration(flag: String) = MutationCliOptions.parseDuration(value(flag)) ?: throw ConfigException("$flag takes a duration such as 750, 30s or 2m.", true)
        // Compares the lowercased value with each entry's name: --shard SPLIT matches split, and
        // --platform compares against DeployTarget labels instead.
        fun <T : Enum<T>> choice(flag: String, entries: List<T>, name: (T) -> String = { it.name.lowercase() }) =
            value(flag).let { v -> entries.firstOrNull { name(it) == v.lowercase() } } ?: throw ConfigException("$flag takes ${entries.joinToString(" or ") { name(it) }}.", true)
        // Any mutation flag turns mutation on, starting from the defaults when no earlier flag
        // did.
        fun mutation() = mutation ?: MutationCliOptions()
        // --shard and --max-devices build on each other in either order; the first of them starts
        // from BuildMode.ALL with no device limit.
        fun limit() = options.shardMode ?: ExecutionLimit(BuildMode.ALL)
        while (rest.hasNext()) {
            val flag = rest.next()
            if (!flag.startsWith("-") && options.flowPath.isEmpty()) {
                options = options.copy(flowPath = flag)
                continue
            }
            // Each branch returns a new copy; --device also pairs the serial with options.runId as
            // it stands then, and --env splits at the first = only, so A=b=c gives key A and value
            // b=c.
            options = when (flag) {
                "--suite" -> options.copy(suiteName = value(flag))
                "--scenario" -> options.copy(scenario = value(flag))
                "--profile" -> options.copy(profile = value(flag))
                "--preset" -> options.copy(preset = value(flag))
                "--platform" -> options.copy(platform = choice(flag, DeployTarget.entries) { it.label })
                "--device" -> value(flag).let { options.copy(deviceSerial = it, runTicket = SessionConfig(options.runId, it)) }
                "--physical-ios" -> options.copy(isPhysicalIos = true)
                "--app-id" -> options.copy(appId = value(flag))
                "--shard" -> options.copy(shardMode = limit().copy(buildMode = choice(flag, BuildMode.entries)))
                "--max-devices" -> options.copy(shardMode = limit().copy(maxAttachedDevices = number(flag)))
                "--retries" -> options.copy(suite = options.suite.copy(retries = number(flag)))
                "--fail-fast" -> options.copy(suite = options.suite.copy(failFast = true))
                "--wait-timeout" -> options.copy(waitTimeoutMs = duration(flag))
                "--env" -> value(flag).split("=", limit = 2).takeIf { it.size == 2 }?.let { (k, v) -> options.copy(envVars = options.envVars + (k to v)) } ?: throw ConfigException("--env takes KEY=VALUE.", true)
                "--host-files-root" -> options.copy(hostFilesRoot = value(flag))
                "--mock-set" -> options.copy(httpMockSet = value(flag))
                "--no-mocks" -> options.copy(noMocks = true)
                "--with-mocks" -> options.copy(withMocks = true)
                "--android-driver-mode" -> options.copy(androidDriverMode = choice(flag, AndroidDriverMode.entries))
                "--ios-driver-mode" -> options.copy(iosDriverMode = choice(flag, IosDriverMode.entries))
                "--no-android-fallback" -> options.copy(androidAutoFallback = false)
                "--no-ios-fallback" -> options.copy(iosAutoFallback = false)
                "--artifact-root" -> options.copy(artifactRoot = value(flag))
                "--coverage" -> options.copy(coverage = true)
                "--timing" -> options.copy(timing = true)
                "--timing-details" -> options.copy(showTimingDetails = true)
                "--pretty" -> options.copy(pretty = true)
                else -> {
                    // Only mutation is reassigned here; the branch then yields options unchanged
                    // for the outer assignment.
                    mutation = when (flag) {
                        "--mutate" -> mutation()
                        "--max-mutants" -> mutation().copy(maxMutants = number(flag))
                        "--mutate-budget" -> mutation().copy(budgetMs = duration(flag))
                        "--min-score" -> mutation().copy(minScore = number(flag))
                        "--mutate-channels" -> mutation().copy(channels = value(flag).split(",").mapTo(HashSet()) { name -> Channel.entries.firstOrNull { it.name.equals(name, true) } ?: throw ConfigException("--mutate-channels takes skip and alter.", true) })
                        "--mutate-split" -> mutation().copy(split = SplitSpec.parse(value(flag)) ?: throw ConfigException("--mutate-split takes PART/OF, such as 1/3.", true), partOfSeveral = true)
                        "--break" -> mutation().also { breakUnits = breakUnits.orEmpty() + value(flag) }
                        "--break-step" -> mutation().also { breakSteps = breakSteps.orEmpty() + number(flag) }
                        "--mutate-ignore" -> mutation().also { ignoreFile = value(flag) }
                        else -> throw ConfigException("Unknown flag: $flag", true)
                    }
                    options
                }
            }
        }
        // Checked after all flags, so PATH may come before or after them.
        if (options.flowPath.isEmpty()) throw ConfigException("run needs a PATH.", true)
        val base = FlowLoader.baseDirectory(File(options.flowPath))
        // Null when no mutation flag appeared, which leaves mutation off.
        val mutate = mutation?.copy(breakUnits = breakUnits, breakSteps = breakSteps, ignoreFile = ignoreFile)
        // A null base leaves the mutation options as parsed; otherwise withIgnoreFile is given
        // that base directory.
        return options.copy(mutation = if (mutate != null && base != null) mutate.withIgnoreFile(base) else mutate)
    }

    private fun runFlows(options: CliOptions, out: PrintStream): Int {
        val log = ConsoleLog.standard()
        // One cache for the whole command; quitAll in finally runs even when the run throws.
        val cache = DriverCache()
        val cli = FlowCli(
            androidDriverMode = options.androidDriverMode,
            iosDriverMode = options.iosDriverMode,
            androidAutoFallback = options.androidAutoFallback,
            iosFallback = Runner.RunnerSettings(options.iosAutoFallback, IOS_SDK_MESSAGE),
            logger = log,
            driverCache = cache,
            onEvent = { log.detail("[mutation] ${it.mutant} ${it.outcome}" + (it.message?.let { m -> ": $m" } ?: "")) },
            eventSink = { device, rule -> log.detail("[mocks] ${rule.method} ${rule.path} -> ${rule.status} for ${device ?: "a device"}") },
        )
        // Both sinks write to out, the stdout that ConsoleLog leaves for events; --pretty prints
        // readable lines instead of the default form.
        val events = if (options.pretty) RedactingLogger(Reporter { event, _ -> out.println(event.readable()) }) else RedactingLogger(out::println)
        return try {
            cli.run(options, events)
        } finally {
            cache.quitAll()
        }
    }

    /** Prints a run folder's flows; damaged entries are reported and the rest still printed. */
    private fun show(dir: File, out: PrintStream, err: PrintStream): Int {
        // A folder without the marker files is a CliException, so the command exits 2.
        if (!RunArtifacts.isRunDirectory(dir)) throw CliException("Not a run folder (no run.json or events.jsonl): ${dir.absolutePath}")
        // A summary that fails to read is reported on err and leaves summary null, which later
        // makes the exit code 1.
        val summary = runCatching { RunArtifacts.readRunSummary(dir) }.onFailure { err.println(it.message) }.getOrNull()
        summary?.let { out.println("${it.name}: exit ${it.exitCode}, ${it.flows.size} flow(s), ${it.failures} failed, ${it.skipped} skipped") }
        var damaged = 0
        // Each damaged entry prints only its message's first line while valid entries still print,
        // their status padded to nine characters so names line up.
        RunArtifacts.readFlows(dir) { error ->
            damaged++
            err.println("damaged entry: ${error.message?.lineSequence()?.first()}")
        }.forEach { out.println("${it.status.name.padEnd(9)} ${it.name} on ${it.sessionId}" + (it.message?.let { m -> ": $m" } ?: "")) }
        // A readable summary with two damaged entries still gives 1.
        return if (summary == null || damaged > 0) 1 else 0
    }
}
