package elnonix

import ge.devtool.app.model.DevicePlatform

/**
 * The resolution of a Run Preset: the concrete fleet matches its selectors picked, the mode,
 * and the suite runs' retry overrides. Knows how to reshape run options.
 */
data class PresetTarget(
    private val devices: List<DeviceTarget>,
    private val mode: PresetMode,
    private val retries: Int,
    private val failFast: Boolean,
) {

    /** [options] reshaped onto this preset's devices and mode: the device serials are the preset's
     *  devices, the suite gets the preset's retry policy, and the ticket is cleared. */
    fun applyTo(options: CliOptions): CliOptions {
        val platforms = devices.mapTo(HashSet()) { it.platform() }
        // Target every platform among the preset's devices.
        val target = when {
            // Mixed platforms give BOTH. An empty device list falls through to ANDROID.
            platforms.size > 1 -> DeployTarget.BOTH
            DevicePlatform.IOS in platforms -> DeployTarget.IOS
            else -> DeployTarget.ANDROID
        }
        // Only a Balanced preset splits the run; any other mode runs all.
        val build = if (mode == PresetMode.BALANCED) BuildMode.SPLIT else BuildMode.ALL
        // The attached-device limit equals the preset's device count, so the run uses exactly
        // those serials.
        return options.copy(
            runTicket = null,
            deviceSerials = devices.map { it.id() },
            shardMode = ExecutionLimit(buildMode = build, maxAttachedDevices = devices.size),
            platform = target,
            suite = options.suite.withRetries(retries, failFast),
        )
    }
}
