/*
 * Collects, per unit, the screens a run reached and turns them into a report, then maps any report
 * to a JSON tree. CoverageCollector is written through record and read through bundle, both
 * synchronized on the collector, so parallel device units share one map. bundle yields a coverage
 * report with zero killed and survived counts and no score. ReportJsonMapper writes the screen
 * lists for every kind, and adds the counts, the score and the mutants only when the kind is
 * mutation.
 */
package elnonix

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Records the screens each unit reached, in the order first reached. */
class CoverageCollector(private val log: (String) -> Unit) {
    private val screens = LinkedHashMap<String, LinkedHashSet<String>>()

    @Synchronized
    fun record(unit: String, screen: String) {
        // add returns false for a screen this unit already reached, so each unit and screen pair
        // is logged once; screens A, B, A log two lines.
        if (screens.getOrPut(unit) { LinkedHashSet() }.add(screen)) log("[coverage] $unit reached $screen")
    }

    @Synchronized
    fun bundle() = ReportData(
        "coverage",
        screens.map { (unit, seen) -> ReportData.UnitReport(unit, ReportData.Coverage(seen.toList()), emptyList()) },
        0, 0, null,
    )
}

/** A report as JSON: coverage lists each unit's screens; mutation adds the mutants and the score. */
object ReportJsonMapper {
    fun map(data: ReportData): JsonElement = buildJsonObject {
        put("kind", data.kind)
        if (data.kind == "mutation") {
            put("killed", data.killed)
            put("survived", data.survived)
            put("score", data.score)
        }
        putJsonObject("units") {
            data.units.forEach { unit ->
                putJsonObject(unit.id) {
                    putJsonArray("screens") { unit.coverage.screens.forEach { add(JsonPrimitive(it)) } }
                    if (data.kind == "mutation") putJsonArray("mutants") { unit.mutants.forEach { add(mutant(it)) } }
                }
            }
        }
    }

    private fun mutant(m: ReportData.Mutant) = JsonObject(
        mapOf(
            "id" to JsonPrimitive(m.id), "step" to JsonPrimitive(m.step), "channel" to JsonPrimitive(m.channel),
            "line" to JsonPrimitive(m.line), "outcome" to JsonPrimitive(m.outcome), "message" to JsonPrimitive(m.message),
        ),
    )
}
