package elnonix

import ge.devtool.app.e2e.engine.E2eFlowExecutor

/** Inputs of one CLI invocation: the flow providers by name, the planned run assignments, the
 *  platform run callback, and the engine that executes the flows. */
internal class E2eEnvironment(
    val providers: Map<String, FlowProvider>,
    val steps: List<RunAssignment>,
    val callback: (ProjectContext, String, RunSettings) -> FlowResult,
    val executor: E2eFlowExecutor,
)
