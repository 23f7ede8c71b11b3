/*
 * Receives run messages at three levels. FlowLoader.load passes its logger on to ProjectLoader for
 * project input.
 */
package elnonix

interface RunLogger {
    fun onInfo(message: String)

    fun onWarn(message: String)

    fun onError(message: String)

    companion object {
        /** A logger that drops everything. */
        val NOOP: RunLogger = object : RunLogger {
            override fun onInfo(message: String) = Unit
            override fun onWarn(message: String) = Unit
            override fun onError(message: String) = Unit
        }
    }
}
