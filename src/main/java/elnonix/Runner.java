package elnonix;

public final class Runner {
    private Runner() {
    }

    /** The SDK check's fallback: when [enabled], a miss logs [message] and goes on; else it fails with it. */
    public record RunnerSettings(boolean enabled, String message) {
    }
}
