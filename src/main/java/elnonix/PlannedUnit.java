package elnonix;

/** One device slot of a plan: its driver runs the unit's flows in order. [device] is null when none is listed. */
public record PlannedUnit(String id, Platform platform, DeviceTarget device) {
}
