/*
 * Builds an iOS Driver for either a physical device or a simulator. createDriver derives a wait
 * timeout, session capabilities and the optional screenshot directory and prefix, then picks a
 * factory call by device kind and by whether the mode is DEFAULT; only DEFAULT calls receive the
 * log callback and runner settings.
 */
package elnonix

import elnonix.DriverConfig.Capabilities
import elnonix.Runner.RunnerSettings

/**
 * Opens iOS drivers for physical devices or simulators; driver log lines are passed to [log]
 * with an `[ios driver]` prefix.
 */
class IosDriverProvider(
    private val deviceType: IosDriverMode,
    private val settings: RunnerSettings,
    private val log: (String) -> Unit,
) {
    fun createDriver(
        serial: String?,
        localScreenshot: LocalScreenshotTarget?,
        isPhysicalDevice: Boolean,
        waitTimeout: Long?,
        session: SessionConfig,
    ): Driver {
        // A null waitTimeout falls back to 10,000 ms; an explicit 0 is passed through unchanged.
        val timeoutMs = waitTimeout ?: 10_000L
        val caps = Capabilities(session)
        val directory = localScreenshot?.directory
        val capturePrefix = localScreenshot?.artifactPrefix
        val deviceLog: (String) -> Unit = { log("[ios driver] $it") }
        return if (isPhysicalDevice) {
            // A null, empty or whitespace-only serial such as "  " throws before any factory call.
            val udid = serial?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("Physical iOS runs require an explicit --device <UDID>.")
            if (deviceType == IosDriverMode.DEFAULT) {
                IosDriverFactory.physicalDriver(
                    udid, caps, directory, timeoutMs,
                    capturePrefix = capturePrefix, log = deviceLog, settings = settings,
                )
            } else {
                // Non-DEFAULT modes use the generic factory, which gets no log callback or
                // settings.
                IosDriverFactory.create(
                    udid, caps, directory, timeoutMs, artifactPrefix = capturePrefix,
                )
            }
        } else {
            // Simulators accept a null serial and fall back to "booted"; a blank string is passed
            // through as is.
            val udid = serial ?: "booted"
            if (deviceType == IosDriverMode.DEFAULT) {
                IosDriverFactory.simulatorDriver(
                    udid, caps, directory, timeoutMs,
                    capturePrefix = capturePrefix, log = deviceLog, settings = settings,
                )
            } else {
                IosDriverFactory.create(
                    udid, caps, directory, timeoutMs, artifactPrefix = capturePrefix,
                )
            }
        }
    }
}
