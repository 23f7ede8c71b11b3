package elnonix

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock

/**
 * What a `--flows` path resolves to before planning.
 *
 * [preset] and [dynamic] default to null; [dynamic], when non-null, is a handle the caller closes
 * after the run.
 */
data class ResolvedInput(
    val runs: List<FlowRun>,
    val isMulti: Boolean,
    val networkMocks: List<NetworkMock> = emptyList(),
    val mockGroups: List<MockGroup> = emptyList(),
    val scopedMocks: Set<String> = emptySet(),
    val sourcePaths: Map<String, String> = emptyMap(),
    val unitPaths: Map<String, String> = emptyMap(),
    val preset: PresetTarget? = null,
    val dynamic: DynamicHandle? = null,
)
