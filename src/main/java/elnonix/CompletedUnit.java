package elnonix;

import java.util.Map;

/** A device unit after its flows ran: each run's result by run key, in run order. */
public record CompletedUnit(PlannedUnit unit, Map<String, FlowResult> runs) {
}
