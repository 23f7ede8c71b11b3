package elnonix

import ge.devtool.app.model.DevicePlatform

/**
 * Resolves a [RunPreset] to concrete fleet matches a run can use. The planning itself is done by
 * [PresetPlanner]; this wrapper supplies the available devices and logs the outcome.
 */
internal object RunPresetResolver {

    /**
     * Picks [requestedName]'s preset and resolves it against the available device fleet.
     * Throws a [CliException] for an unknown or a Manual preset, and an
     * [IllegalArgumentException] when the planner cannot satisfy the preset.
     */
    fun resolvePreset(
        requestedName: String,
        scenario: RunScenario,
        devicesFor: (Set<DevicePlatform>) -> List<DeviceTarget>,
        logger: RunLogger,
    ): PresetTarget {
        // Names must match exactly, including case. The error lists every known preset, or "none"
        // when the project has none.
        val preset = scenario.presets().firstOrNull { it.name() == requestedName }
            ?: throw CliException(
                "No run preset named \"$requestedName\" in the project. " +
                    "Known: ${scenario.presets().joinToString { it.name() }.ifEmpty { "none" }}",
            )
        // Manual presets are rejected before the device fleet is queried.
        if (preset.mode() == PresetMode.MANUAL) {
            throw CliException(
                "Preset \"$requestedName\" is Manual: which device runs what is picked in Dev " +
                    "Scenario. Use a Same or Balanced preset here.",
            )
        }
        // Only the platforms the selectors name are requested, each once.
        val platforms = preset.selectors().mapTo(HashSet()) { it.platform() }
        val plan = PresetPlanner.plan(preset, devicesFor(platforms))
        // A planner failure surfaces as IllegalArgumentException rather than CliException.
        return when (plan) {
            is PresetResolution.PresetFailure -> throw IllegalArgumentException(plan.message())

            is PresetResolution.PresetResolved -> {
                // Planner notes first, then one line summarising who runs what.
                plan.notes().forEach { warning -> logger.onWarn("[preset] $warning") }
                val modeName = preset.mode().name.lowercase()
                // For example: "[preset] smoke · balanced on A1, B2 · retries 2 · fail-fast".
                logger.onWarn(
                    "[preset] $requestedName · $modeName on " +
                        plan.devices().joinToString { t -> t.id() } +
                        formatSuffix(plan.retries(), plan.failFast()),
                )
                PresetTarget(
                    devices = plan.devices(),
                    mode = preset.mode(),
                    retries = plan.retries(),
                    failFast = plan.failFast(),
                )
            }
        }
    }

    /**
     * retries 0 with failFast false gives "". retries 2 with failFast true gives " · retries 2 ·
     * fail-fast".
     */
    private fun formatSuffix(retries: Int, failFast: Boolean): String {
        val parts = buildList {
            if (retries > 0) add("retries $retries")
            if (failFast) add("fail-fast")
        }
        return if (parts.isEmpty()) "" else " · " + parts.joinToString(" · ")
    }
}
