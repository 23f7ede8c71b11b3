package elnonix

import java.io.File

/**
 * Where screenshots are saved locally: the [directory] and the [artifactPrefix] used for
 * artifact names.
 */
data class LocalScreenshotTarget(
    val directory: File,
    val artifactPrefix: String,
)
