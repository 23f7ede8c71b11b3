package elnonix

import ge.devtool.app.storage.SecretRedaction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Redacts secrets from log lines and structured events before dispatch. Line listeners and
 * reporters share one dispatch lock, so their output never interleaves; reporters receive the
 * redacted event together with the redacted JSON string.
 */
internal class RedactingLogger private constructor(
    private val listeners: List<(String) -> Unit>,
    private val sinks: List<Reporter>,
    private val lock: Any,
) {
    constructor(vararg sinks: (String) -> Unit) : this(sinks.toList(), emptyList(), Any())
    constructor(reporter: Reporter) : this(emptyList(), listOf(reporter), Any())

    fun logEvent(event: LogEvent) {
        // The raw JSON is scanned first; events with nothing found are dispatched unredacted.
        val rawJson = json.encodeToString(LogEvent.serializer(), event)
        // Only build a redacted copy when a secret may have been embedded.
        if (!SecretRedaction.scan(rawJson)) {
            dispatch(event, rawJson)
            return
        }
        // Redaction works on the JSON tree rather than the encoded string.
        val rawTree = json.encodeToJsonElement(LogEvent.serializer(), event)
        val redactedTree = SecretRedaction.redact(rawTree)
        // A typed redacted copy is built only when reporters exist, since listeners use just the
        // string.
        val redactedEvent = if (sinks.isNotEmpty()) {
            SecretRedaction.redact(event, rawTree, LogEvent.serializer(), json)
        } else event
        val redactedJson = json.encodeToString(JsonElement.serializer(), redactedTree)
        dispatch(redactedEvent, redactedJson)
    }

    fun emit(line: String) {
        // Redaction happens outside the lock to keep the critical section short.
        val redacted = SecretRedaction.redact(line)
        synchronized(lock) {
            for (listener in listeners) listener(redacted)
        }
    }

    fun withListener(listener: (String) -> Unit): RedactingLogger =
        RedactingLogger(listeners + listener, sinks, lock)

    private fun dispatch(event: LogEvent, line: String) {
        synchronized(lock) {
            for (listener in listeners) listener(line)
            for (sink in sinks) sink.report(event, line)
        }
    }

    private companion object {
        val json = Json {
            // "type" discriminator and encodeDefaults make the scanned JSON include default-valued
            // fields.
            classDiscriminator = "type"
            encodeDefaults = true
        }
    }
}
