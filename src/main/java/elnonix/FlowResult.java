package elnonix;

/** The outcome of one run on one device unit. */
public record FlowResult(
        String run,
        String name,
        String unit,
        String device,
        RunStatus status,
        String message,
        Long durationMs,
        int attempts,
        String sourcePath,
        String externalKey) {
}
