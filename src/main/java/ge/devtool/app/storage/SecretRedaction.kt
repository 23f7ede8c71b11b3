package ge.devtool.app.storage

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Masks secrets in every text, JSON tree and event: a secret registered in an open scope is
 * replaced by [MASK] until that scope closes.
 */
object SecretRedaction {
    const val MASK = "***"
    private val scopes = CopyOnWriteArrayList<Scope>()

    class Scope internal constructor() : AutoCloseable {
        internal val secrets = CopyOnWriteArraySet<String>()

        fun register(secret: String) {
            if (secret.isNotBlank()) secrets += secret
        }

        fun redact(text: String): String = mask(text, secrets)

        override fun close() {
            scopes.remove(this)
        }
    }

    fun openScope(): Scope = Scope().also(scopes::add)

    /** Whether [text] holds any registered secret. */
    fun scan(text: String): Boolean = secrets().any(text::contains)

    fun redact(text: String): String = mask(text, secrets())

    fun redact(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.mapValues { redact(it.value) })
        is JsonArray -> JsonArray(element.map(::redact))
        is JsonPrimitive -> if (element.isString) JsonPrimitive(redact(element.content)) else element
    }

    /** [event] rebuilt from its redacted JSON [tree], or [event] itself when nothing was masked. */
    fun <T> redact(event: T, tree: JsonElement, serializer: KSerializer<T>, json: Json): T =
        redact(tree).let { redacted -> if (redacted == tree) event else json.decodeFromJsonElement(serializer, redacted) }

    /** [element] redacted and encoded with [json]. */
    fun redact(element: JsonElement, json: Json): String = json.encodeToString(JsonElement.serializer(), redact(element))

    private fun secrets() = scopes.flatMap { it.secrets }

    // Longer secrets go first, so a secret that contains another is masked whole.
    private fun mask(text: String, secrets: Collection<String>) =
        secrets.sortedByDescending { it.length }.fold(text) { masked, secret -> masked.replace(secret, MASK) }
}
