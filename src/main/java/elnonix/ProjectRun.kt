package elnonix

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock

/**
 * What the project load plans: the flat ordered list of runs plus the context each unit carries
 * into execution. [dynamic], when non-null, is a handle the caller closes after the run.
 */
data class ProjectRun(
    val runs: List<FlowRun>,
    val preset: PresetTarget?,
    val dynamic: DynamicHandle?,
    val networkMocks: List<NetworkMock>,
    val mockGroups: List<MockGroup>,
    val scopedMocks: Set<String>,
    val unitPaths: Map<String, String>,
)
