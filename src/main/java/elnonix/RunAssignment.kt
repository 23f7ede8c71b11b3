/*
 * Groups an index, a flow run and its list of run settings.
 */
package elnonix

internal data class RunAssignment(
    val index: Int,
    val run: FlowRun,
    val sessions: List<RunSettings>,
)
