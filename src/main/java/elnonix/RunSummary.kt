/*
 * Turns a finished run into the serializable model written as run.json. RunSummary.from maps each
 * FlowResult to a FlowResult2, converting its RunStatus to a FlowStatus and deciding from that
 * status whether its message is a failure message or a skip reason. It then counts failures and
 * skips from the mapped list. TargetSummaries.from builds per-unit counts from the run's
 * assignments and the units that completed. All data types use kotlinx.serialization, so renaming
 * a field or an enum constant changes the JSON.
 */
package elnonix

import kotlinx.serialization.Serializable

/**
 * A stored run.json holding a name that isn't one of these constants fails to decode.
 */
enum class FlowStatus { PASSED, FAILED, SKIPPED, CANCELLED }

@Serializable
data class LogEntry(val text: String)

/** One run on one device unit, as run.json and junit.xml give it. */
@Serializable
data class FlowResult2(
    val flowId: String,
    val sessionId: String,
    val name: String,
    val status: FlowStatus,
    val deviceSerial: String? = null,
    val sourcePath: String? = null,
    val externalKey: String? = null,
    val message: String? = null,
    val durationMs: Long? = null,
    val skipReason: String? = null,
    val warnings: List<LogEntry> = emptyList(),
)

/** What each device unit ran: its planned runs and how they ended. */
@Serializable
data class TargetSummaries(val units: List<Target>) {
    @Serializable
    data class Target(val unit: String, val platform: Platform, val device: String?, val planned: Int, val passed: Int, val failed: Int)

    companion object {
        /**
         * Produces one Target per completed unit, in completed order, so units that never
         * completed get no entry. `planned` counts assignments with at least one session on this
         * unit: with three assignments, two of which have a session for "u1", planned is 2. Only
         * PASSED and FAILED runs are counted, so blocked or cancelled runs make passed plus failed
         * smaller than planned.
         */
        internal fun from(assignments: List<RunAssignment>, completed: List<CompletedUnit>) = TargetSummaries(
            completed.map { done ->
                val unit = done.unit()
                // Only the map's values are used; its keys play no part in the counts.
                val results = done.runs().values
                Target(
                    unit.id(), unit.platform(), unit.device()?.id(),
                    assignments.count { a -> a.sessions.any { it.unitId == unit.id() } },
                    results.count { it.status() == RunStatus.PASSED }, results.count { it.status() == RunStatus.FAILED },
                )
            },
        )
    }
}

/** run.json: the whole run. */
@Serializable
data class RunSummary(
    val name: String,
    val scheduleMode: String,
    val exitCode: Int,
    val failures: Int,
    val skipped: Int,
    val durationMs: Long?,
    val timing: Map<String, Long>,
    val flows: List<FlowResult2>,
    val artifactRoot: String? = null,
    val startedAt: Long? = null,
    val suiteName: String? = null,
    val flowFile: String? = null,
    val targets: TargetSummaries? = null,
) {
    companion object {
        fun from(plan: RunPlan, runs: List<FlowResult>, exitCode: Int, durationMs: Long?, timing: Map<String, Long>): RunSummary {
            val flows = runs.map { run ->
                val status = when (run.status()) {
                    RunStatus.PASSED -> FlowStatus.PASSED
                    RunStatus.FAILED -> FlowStatus.FAILED
                    // A blocked run appears as SKIPPED in run.json, and its message becomes the
                    // skip reason.
                    RunStatus.BLOCKED -> FlowStatus.SKIPPED
                    RunStatus.CANCELLED -> FlowStatus.CANCELLED
                }
                // The arguments are positional and follow FlowResult2's parameter order. The
                // message fills exactly one of `message` or `skipReason`, chosen by whether the
                // status is SKIPPED. A run that passed on attempt 3 gets one warning, "passed on
                // attempt 3". A run that failed after retries gets none.
                FlowResult2(
                    run.run(), run.unit(), run.name(), status, run.device(), run.sourcePath(), run.externalKey(),
                    run.message().takeIf { status != FlowStatus.SKIPPED }, run.durationMs(),
                    run.message().takeIf { status == FlowStatus.SKIPPED },
                    if (run.attempts() > 1 && status == FlowStatus.PASSED) listOf(LogEntry("passed on attempt ${run.attempts()}")) else emptyList(),
                )
            }
            // Failures and skips are counted from the mapped statuses, so blocked runs count as
            // skipped. startedAt, suiteName, flowFile and targets keep their null defaults.
            return RunSummary(
                plan.runName, plan.partition.name, exitCode, flows.count { it.status == FlowStatus.FAILED },
                flows.count { it.status == FlowStatus.SKIPPED }, durationMs, timing, flows, plan.artifactRoot,
            )
        }
    }
}
