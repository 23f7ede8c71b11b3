package elnonix

import ge.devtool.app.model.DevicePlatform
import kotlinx.serialization.Serializable

/** SAME runs every unit on each picked device, BALANCED splits the units between them, MANUAL is picked by hand. */
enum class PresetMode { SAME, BALANCED, MANUAL }

/** Picks [count] listed devices of [platform]. */
@Serializable
class Selector(private val platform: DevicePlatform, val count: Int = 1) {
    fun platform() = platform
}

/** A named device fleet of app.json's "presets", with the suite's retry policy. */
@Serializable
class RunPreset(
    private val name: String,
    private val mode: PresetMode,
    private val selectors: List<Selector>,
    val retries: Int = 0,
    val failFast: Boolean = false,
) {
    fun name() = name
    fun mode() = mode
    fun selectors() = selectors
}

object PresetPlanner {
    /** Each selector takes the first devices of its platform that no other selector took. */
    fun plan(preset: RunPreset, devices: List<DeviceTarget>): PresetResolution {
        val free = devices.toMutableList()
        val picked = preset.selectors().flatMap { selector ->
            val matching = free.filter { it.platform() == selector.platform() }
            if (matching.size < selector.count) {
                return PresetResolution.PresetFailure(
                    "Preset \"${preset.name()}\" needs ${selector.count} ${selector.platform().name.lowercase()} device(s); " +
                        "the device list has ${matching.size} free: ${matching.joinToString { it.id() }.ifEmpty { "none" }}",
                )
            }
            matching.take(selector.count).also(free::removeAll)
        }
        val notes = free.map { "${it.id()} is listed but not used by this preset" }
        return PresetResolution.PresetResolved(notes, picked, preset.retries, preset.failFast)
    }
}
