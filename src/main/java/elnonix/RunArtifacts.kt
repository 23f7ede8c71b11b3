/*
 * Locates and reads the files of a run directory, run.json and events.jsonl. readRunSummary is
 * strict and turns a missing, unreadable or malformed summary into IllegalArgumentException naming
 * the path; readFlows is lenient, passing damage to onDamage and returning whatever flows it can
 * decode.
 */
package elnonix

import ge.devtool.app.model.wireJson
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.io.IOException

internal object RunArtifacts {
    private val json: Json = wireJson
    fun runJsonFile(dir: File) = File(dir, "run.json")
    fun eventsFile(dir: File) = File(dir, "events.jsonl")
    /**
     * A directory counts as a run if either file exists, so a run that wrote only events still
     * qualifies.
     */
    fun isRunDirectory(dir: File) = dir.isDirectory && (runJsonFile(dir).isFile || eventsFile(dir).isFile)

    fun readRunSummary(dir: File): RunSummary {
        val file = runJsonFile(dir)
        if (!file.isFile) {
            throw IllegalArgumentException("No run.json in ${dir.absolutePath}: run with --artifact-root pointing there first.")
        }
        try {
            return json.decodeFromString(RunSummary.serializer(), file.readText())
        } catch (error: SerializationException) {
            // Only the first line of the serializer's message is kept to keep the error short.
            val detail = error.message?.lineSequence()?.first()
            throw IllegalArgumentException("${file.absolutePath} is not a Dev Scenario run summary: $detail", error)
        } catch (error: IOException) {
            throw IllegalArgumentException("Can't read ${file.absolutePath}: ${error.javaClass.simpleName}", error)
        }
    }

    fun readFlows(dir: File, onDamage: (Throwable) -> Unit): List<FlowResult2> {
        val file = runJsonFile(dir)
        if (!file.isFile) return emptyList()
        // A read or parse failure, or a root that is not a JSON object, goes to onDamage and gives
        // an empty list; a missing or non-array "flows" gives an empty list without a report.
        val entries = runCatching {
            json.parseToJsonElement(file.readText()).jsonObject["flows"] as? JsonArray
        }.getOrElse { error ->
            onDamage(error)
            return emptyList()
        } ?: return emptyList()
        return buildList {
            entries.forEach { entry ->
                runCatching { add(json.decodeFromJsonElement(FlowResult2.serializer(), entry)) }.onFailure(onDamage)
            }
        }
    }
}
