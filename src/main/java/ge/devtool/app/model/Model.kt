package ge.devtool.app.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

enum class DevicePlatform { ANDROID, IOS }

/** One mocked endpoint: requests for [method] [path] get [status] and [body]. */
@Serializable
data class NetworkMock(val id: String = "", val path: String, val method: String = "GET", val status: Int = 200, val body: String = "")

/** A named set of mock rules, by rule id. */
@Serializable
data class MockGroup(val id: String, val rules: List<String> = emptyList())

/** A run's mock picks are `group:ID` and `rule:ID` strings. */
object MockSelection {
    fun groups(selections: Collection<String>): Set<String> = pick(selections, "group:")

    fun rules(selections: Collection<String>): Set<String> = pick(selections, "rule:")

    private fun pick(selections: Collection<String>, prefix: String) =
        selections.filter { it.startsWith(prefix) }.mapTo(LinkedHashSet()) { it.removePrefix(prefix) }
}

/** The JSON of files the tool reads back: unknown keys are skipped, defaults are written. */
val wireJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
