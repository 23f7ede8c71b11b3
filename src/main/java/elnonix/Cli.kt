package elnonix

/** A user-facing error: the start prints its message and exits 2. */
open class CliException(message: String) : RuntimeException(message)

/** A configuration error; with [showUsage] the start prints the usage after the message. */
class ConfigException(message: String, val showUsage: Boolean = false) : CliException(message)

/** A flow that failed on its device; [code] is the exit code it asks for. */
class FlowFailure(message: String, val code: Int = 1) : RuntimeException(message)

/** A device leased for one run: the lease [id] and the [deviceSerial] it holds. */
data class SessionConfig(val id: String, val deviceSerial: String)

/** How a run spreads over devices (--shard split|all) and how many devices it may attach. */
data class ExecutionLimit(val buildMode: BuildMode, val maxAttachedDevices: Int? = null)

/** Suite-wide run policy: how often a failed flow is tried again, and whether one failure stops the rest. */
data class SuiteOptions(val retries: Int = 0, val failFast: Boolean = false) {
    fun withRetries(retries: Int, failFast: Boolean) = copy(retries = retries, failFast = failFast)
}

class Watchers

enum class ScreenshotMode { DEFAULT }

/** DEFAULT checks that the app carries the SDK; WDA drives the app without that check. */
enum class IosDriverMode { DEFAULT, WDA }

/** DEFAULT checks that the app carries the SDK; UIAUTOMATOR drives the app without that check. */
enum class AndroidDriverMode { DEFAULT, UIAUTOMATOR }

enum class Platform { ANDROID, IOS }
