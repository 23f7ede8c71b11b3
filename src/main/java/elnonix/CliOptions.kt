/*
 * Holds every setting for one run as a single immutable value. Only the flow path is required, and
 * every other field falls back to its default when omitted.
 */
package elnonix

/**
 * Default arguments are evaluated on each construction, so every instance built without a runId
 * gets a fresh one from RunId.newRunId(), while copy() keeps the existing runId unless a new one
 * is passed. The lambda fields isCancelled and mockScope take part in the generated equals, where
 * they compare by reference.
 */
data class CliOptions(
    val flowPath: String,
    val runTicket: SessionConfig? = null,
    val deviceSerial: String? = null,
    val deviceSerials: List<String> = emptyList(),
    val runId: String = RunId.newRunId(),
    val artifactRoot: String? = null,
    val shardMode: ExecutionLimit? = null,
    val envVars: Map<String, String> = emptyMap(),
    val timeoutMs: Long? = null,
    val filterTag: String? = null,
    val platform: DeployTarget = DeployTarget.ANDROID,
    val timing: Boolean = false,
    val appId: String? = null,
    val isPhysicalIos: Boolean = false,
    val iosDriverMode: IosDriverMode = IosDriverMode.DEFAULT,
    val androidDriverMode: AndroidDriverMode = AndroidDriverMode.DEFAULT,
    val androidAutoFallback: Boolean = true,
    val iosAutoFallback: Boolean = true,
    val waitTimeoutMs: Long? = null,
    val withMocks: Boolean = false,
    val noMocks: Boolean = false,
    val pretty: Boolean = false,
    val profile: String? = null,
    val preset: String? = null,
    val suiteName: String? = null,
    val scenario: String? = null,
    val coverage: Boolean = false,
    val mutation: MutationCliOptions? = null,
    val suite: SuiteOptions = SuiteOptions(),
    val runs: List<FlowRun>? = null,
    val hostFilesRoot: String? = null,
    /** Returns true when the run should stop; never cancelled by default. */
    val isCancelled: () -> Boolean = { false },
    val watchers: Watchers? = null,
    val mockScope: ((String) -> Tracer)? = null,
    val screenshotMode: ScreenshotMode = ScreenshotMode.DEFAULT,
    val unitPaths: Map<String, String> = emptyMap(),
    val httpMockSet: String? = null,
    val showTimingDetails: Boolean = false,
)
