/*
 * Turns a plan's steps into one CompletedUnit per device unit. prepare pairs each run with its
 * planned steps, and execute takes each unit's driver from the given map, which must hold every
 * planned unit id. Each run on a unit goes through runWithRetries, which repeats runOnce while the
 * run fails and retries remain; runOnce feeds timing and coverage from the executor's callback.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eFlowExecutor
import ge.devtool.app.e2e.engine.E2eFlowInput

/**
 * Runs planned flows: device units in parallel, the runs on one unit in order, each run's units
 * in order. Keeps the suite's retries and fail-fast, stops at cancellation, and emits one event
 * as each run starts and finishes on a unit.
 */
internal class FlowRunner(
    private val plan: RunPlan,
    private val planner: FlowPlanner,
    private val options: CliOptions,
    private val sourcePaths: Map<String, String>,
    private val executor: E2eFlowExecutor,
    private val emit: (LogEvent) -> Unit,
    private val timing: TimingRecorder,
    private val clock: () -> Long?,
    private val coverage: CoverageCollector?,
    private val log: (String) -> Unit,
    private val settingsFor: ((PlannedUnit) -> MutableMap<String, String>)?,
    private val tracerFor: (PlannedUnit) -> Tracer?,
) {
    /**
     * The index keeps the run's position; stepsOf returns the steps of every unit together, so
     * execute filters them by unit id.
     */
    fun prepare(runs: List<FlowRun>): List<RunAssignment> =
        runs.mapIndexed { index, run -> RunAssignment(index, run, planner.stepsOf(plan, run)) }

    /** The executor input of a planned step. */
    fun stepFor(step: RunSettings): E2eFlowInput = plan.flows.first { it.name == step.flow }

    fun execute(assignments: List<RunAssignment>, drivers: Map<String, Driver>): List<CompletedUnit> =
        ParallelMapper.parallelFlatMap(plan.units) { unit ->
            val driver = drivers.getValue(unit.id())
            val tracer = tracerFor(unit)
            // The device's settings outlive this run when the driver cache is shared.
            val settings = settingsFor?.invoke(unit)
            settings?.get(LAST_FLOW)?.let { log("[device] ${unit.id()} last ran $it") }
            val results = LinkedHashMap<String, FlowResult>()
            var stopped: String? = null
            for (assignment in assignments) {
                val steps = assignment.sessions.filter { it.unitId == unit.id() }
                if (steps.isEmpty()) continue
                val run = assignment.run
                // Fail-fast wins over cancellation, and cancellation is checked only before each
                // run, so a run already started finishes its attempts.
                val blockedBy = stopped ?: "cancelled".takeIf { options.isCancelled() }
                val result = if (blockedBy != null) {
                    val status = if (blockedBy == "cancelled") RunStatus.CANCELLED else RunStatus.BLOCKED
                    result(run, unit, status, blockedBy, null, 0)
                } else {
                    runWithRetries(run, unit, steps, driver, tracer, settings)
                }
                results[run.key] = result
                // stopped is local to this unit's loop, so units running in parallel go on; a
                // CANCELLED result does not stop later runs.
                if (result.status == RunStatus.FAILED && options.suite.failFast) stopped = "fail-fast: ${run.name} failed"
            }
            // Metrics are recorded once, after all runs on the unit, with no flow name.
            driver.metrics()?.millis()?.forEach { (name, ms) -> timing.record(null, name, ms) }
            listOf(CompletedUnit(unit, results))
        }

    private fun runWithRetries(
        run: FlowRun, unit: PlannedUnit, steps: List<RunSettings>, driver: Driver, tracer: Tracer?, settings: MutableMap<String, String>?,
    ): FlowResult {
        var attempt = 0
        while (true) {
            attempt++
            emit(FlowStarted(run.key, unit.id(), clock(), attempt))
            val started = clock()
            val failure = runOnce(steps, driver, tracer, run, settings)
            val ended = clock()
            // Null whenever the clock gives no time at either end.
            val duration = if (started != null && ended != null) ended - started else null
            val status = when {
                failure == null -> RunStatus.PASSED
                failure.code == E2eFlowExecutor.CANCELLED -> RunStatus.CANCELLED
                else -> RunStatus.FAILED
            }
            emit(FlowFinished(run.key, unit.id(), ended, status, failure?.message))
            // With retries 2, attempts 1 and 2 may be retried and attempt 3 returns whatever its
            // status; a PASSED or CANCELLED attempt returns at once.
            if (status != RunStatus.FAILED || attempt > options.suite.retries) {
                return result(run, unit, status, failure?.message, duration, attempt)
            }
            log("[retry] ${run.name} on ${unit.id()}: attempt ${attempt + 1} of ${options.suite.retries + 1}")
        }
    }

    private fun runOnce(steps: List<RunSettings>, driver: Driver, tracer: Tracer?, run: FlowRun, settings: MutableMap<String, String>?): FlowFailure? {
        val span = tracer?.begin(run.selections.toSet())
        return try {
            steps.forEach { step ->
                val input = stepFor(step)
                // Written before the step runs, so a step that fails stays recorded as the
                // device's last flow.
                settings?.put(LAST_FLOW, input.name)
                executor.run(input, driver, step) { reached ->
                    timing.record(input.name, reached.kind, reached.millis)
                    coverage?.record(input.name, reached.screen)
                }
            }
            null
        } catch (failure: FlowFailure) {
            failure
        } finally {
            span?.end()
        }
    }

    /**
     * sourcePath comes from the run's first unit only, and externalKey is the scenario named by
     * the run's spec.
     */
    private fun result(run: FlowRun, unit: PlannedUnit, status: RunStatus, message: String?, duration: Long?, attempts: Int) =
        FlowResult(
            run.key, run.name, unit.id(), unit.device()?.id(), status, message, duration, attempts,
            run.units.firstOrNull()?.let { sourcePaths[it.name()] }, run.spec.scenario,
        )

    companion object {
        private const val LAST_FLOW = "lastFlow"

        /** 0 when every run on every unit passed, else 1. */
        fun exitCode(completed: List<CompletedUnit>): Int =
            if (completed.all { unit -> unit.runs().values.all { it.status() == RunStatus.PASSED } }) 0 else 1
    }
}
