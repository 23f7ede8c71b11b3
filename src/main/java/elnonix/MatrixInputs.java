package elnonix;

import ge.devtool.app.e2e.engine.E2eFlowExecutor;
import ge.devtool.app.e2e.engine.E2eFlowInput;
import java.util.List;
import java.util.Map;
import kotlin.jvm.functions.Function1;

/** What a mutation run works on: the drivers by unit, the run assignments, each step's input and the executor. */
public record MatrixInputs(
        Map<String, Driver> drivers,
        List<RunAssignment> units,
        Function1<RunSettings, E2eFlowInput> stepFor,
        E2eFlowExecutor executor) {
}
