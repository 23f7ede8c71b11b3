package elnonix

import ge.devtool.app.e2e.engine.E2eFlowInput

/** How the flows of a run are spread over the planned devices. */
enum class PartitionMode { SINGLE, SEQUENTIAL, FAN_OUT, SPLIT, ALL }

data class PlanRequest(
    val runId: String,
    val flows: List<E2eFlowInput>,
    val mode: PartitionMode,
    val platforms: List<Platform>,
    val devices: List<DeviceTarget>,
    val artifactRoot: String?,
    val env: Map<String, String>,
    val maxDevices: Int?,
    val appId: String?,
)

/** One flow planned on one device unit, with the app and launch env it starts with. */
data class RunSettings(
    val flow: String,
    val unitId: String,
    val platform: Platform,
    val device: String?,
    val appId: String?,
    val env: Map<String, String>,
)

data class RunPlan(
    val runName: String,
    val partition: PartitionMode,
    val units: List<PlannedUnit>,
    val steps: List<RunSettings>,
    val flows: List<E2eFlowInput>,
    val artifactRoot: String?,
)

/** Plans flows onto devices: one unit per used device, and the flows each unit runs in order. */
class FlowPlanner {
    fun plan(request: PlanRequest): RunPlan {
        val spread = request.mode == PartitionMode.SPLIT || request.mode == PartitionMode.ALL
        val byPlatform = request.platforms.map { platform ->
            val listed = request.devices.filter { it.platform().name == platform.name }
            val used = if (spread) listed.take(request.maxDevices ?: listed.size) else listed.take(1)
            // A platform with no device still gets a unit, so its driver reports the missing device.
            used.map { PlannedUnit(it.id(), platform, it) }.ifEmpty { listOf(PlannedUnit(platform.name.lowercase(), platform, null)) }
        }
        val steps = byPlatform.flatMap { units ->
            if (request.mode == PartitionMode.SPLIT) {
                request.flows.mapIndexed { index, flow -> settings(request, flow, units[index % units.size]) }
            } else {
                units.flatMap { unit -> request.flows.map { flow -> settings(request, flow, unit) } }
            }
        }
        return RunPlan(request.runId, request.mode, byPlatform.flatten(), steps, request.flows, request.artifactRoot)
    }

    /** The planned steps of [run]'s units, in the run's unit order. */
    fun stepsOf(plan: RunPlan, run: FlowRun): List<RunSettings> =
        run.units.flatMap { unit -> plan.steps.filter { it.flow == unit.name() } }

    private fun settings(request: PlanRequest, flow: E2eFlowInput, unit: PlannedUnit) =
        RunSettings(flow.name, unit.id(), unit.platform(), unit.device()?.id(), request.appId, request.env)
}
