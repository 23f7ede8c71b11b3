package elnonix

import ge.devtool.app.storage.SecretRedaction
import java.io.PrintStream

/**
 * Human-readable run messages on [out]; stdout stays free for the JSON events. [info] and
 * [detail] are always printed, [trace] only when [traceOn]. Registered secrets are masked.
 */
class ConsoleLog(private val out: PrintStream, private val traceOn: Boolean = false) : RunLogger {
    fun info(message: String) = out.println(SecretRedaction.redact(message))

    fun detail(message: String) = info(message)

    fun trace(message: String) {
        if (traceOn) info(message)
    }

    override fun onInfo(message: String) = info(message)

    override fun onWarn(message: String) = info(message)

    override fun onError(message: String) = info("error: $message")

    companion object {
        /** Standard error; ELNONIX_TRACE=1 adds the trace lines. */
        fun standard() = ConsoleLog(System.err, System.getenv("ELNONIX_TRACE") == "1")
    }
}
