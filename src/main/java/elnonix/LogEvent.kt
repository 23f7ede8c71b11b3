/*
 * Defines the run statuses and the sealed family of serializable events a run emits, plus a
 * one-line text form of each. Each event's SerialName becomes its type value in the JSON line.
 * readable maps every event to a line for --pretty, and its when needs no else branch because the
 * interface is sealed.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * BLOCKED marks a run skipped after a fail-fast stop on its unit; CANCELLED marks one skipped or
 * stopped on cancellation.
 */
enum class RunStatus { PASSED, FAILED, BLOCKED, CANCELLED }

/** Levels of a device log line; MATCH marks a line that a watcher looked for. */
enum class LogLevel { INFO, MATCH }

/** A structured run event: one JSON line each, with a "type" discriminator. */
@Serializable
sealed interface LogEvent

@Serializable
@SerialName("runStarted")
data class RunStarted(val runName: String, val at: Long?, val partition: PartitionMode, val flows: Int, val devices: Int) : LogEvent

@Serializable
@SerialName("unitPlanned")
data class UnitPlanned(val runName: String, val at: Long?, val unit: String, val platform: Platform, val device: String?) : LogEvent {
    /**
     * Takes the unit's id, platform and device id; device stays null for a unit planned without a
     * device.
     */
    constructor(runName: String, at: Long?, unit: PlannedUnit) : this(runName, at, unit.id(), unit.platform(), unit.device()?.id())
}

@Serializable
@SerialName("flowStarted")
data class FlowStarted(val run: String, val unit: String, val at: Long?, val attempt: Int) : LogEvent

@Serializable
@SerialName("flowFinished")
data class FlowFinished(val run: String, val unit: String, val at: Long?, val status: RunStatus, val message: String?) : LogEvent

@Serializable
@SerialName("runFinished")
data class RunFinished(val runName: String, val at: Long?, val passed: Int, val failed: Int, val blocked: Int, val exitCode: Int) : LogEvent

/** One readable line per event, for --pretty. */
fun LogEvent.readable(): String = when (this) {
    is RunStarted -> "run $runName: $flows flow(s) on $devices device(s), ${partition.name.lowercase()}"
    is UnitPlanned -> "  ${platform.name.lowercase()} unit $unit on ${device ?: "no device"}"
    is FlowStarted -> "  > $run on $unit" + if (attempt > 1) " (attempt $attempt)" else ""
    is FlowFinished -> "  ${status.name} $run on $unit" + (message?.let { ": $it" } ?: "")
    is RunFinished -> "run $runName: $passed passed, $failed failed, $blocked blocked (exit $exitCode)"
}
