package elnonix

import java.util.concurrent.atomic.AtomicReference

/**
 * When enabled, keeps the first line offered at [LogLevel.MATCH] and passes it once to
 * [onFirst].
 */
class FirstMatchListener(
    private val enabled: Boolean,
    private val onFirst: (String) -> Unit,
) {
    private val captured = AtomicReference<String?>(null)

    val firstMatch: String? get() = captured.get()

    fun offer(line: String, level: LogLevel) {
        if (!enabled || level != LogLevel.MATCH) return
        // compareAndSet makes onFirst run only once, even with concurrent offers; later matches
        // are ignored.
        if (captured.compareAndSet(null, line)) onFirst(line)
    }
}
