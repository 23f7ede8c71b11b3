/*
 * Makes and scores mutants of flow steps. Channel says how a step is broken, and IgnoreRules and
 * SplitSpec decide which candidate mutants are made. MatrixRunner walks assignments, units, steps
 * and channels in a fixed order, reruns each mutant on the devices of its assignment, and collects
 * KILLED or SURVIVED outcomes into a ReportData. MatrixReportFormatter prints that report, and
 * exitCode judges its score.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eFlowExecutor
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.model.wireJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File

/** How a step is broken: SKIP drops it, ALTER changes its argument. */
enum class Channel {
    SKIP,
    ALTER;

    /** The step's text as broken, or null when it is dropped. */
    fun broken(text: String): String? = if (this == SKIP) null else "$text~"

    /**
     * ALTER needs an argument to change, so a step with an empty argument only gets a SKIP mutant.
     */
    fun appliesTo(step: E2eFlowInput.Step) = this == SKIP || step.argument.isNotEmpty()
}

/** Mutants not to make: by mutant id (`UNIT#STEP:channel`), by step text, or by site (`UNIT:STEP`). */
data class IgnoreRules(val ids: Set<String>, val lines: Set<String>, val sites: Set<String>) {
    /**
     * A mutant is skipped when any one of the three forms matches.
     */
    fun matches(id: String, line: String, site: String) = id in ids || line in lines || site in sites

    companion object {
        val EMPTY = IgnoreRules(emptySet(), emptySet(), emptySet())
    }
}

/** Reads mutation-ignore.json: `{"ids": [...], "lines": [...], "sites": [...]}`, each list optional. */
object IgnoreLoader {
    fun load(file: File): IgnoreSource {
        // Keeps only the first line of the parser's message in the error.
        val root = runCatching { wireJson.parseToJsonElement(file.readText()) }
            .getOrElse { throw IllegalArgumentException("not JSON (${it.message?.lineSequence()?.first()})") }
        require(root is JsonObject) { "expected an object with \"ids\", \"lines\" and \"sites\"" }
        // Any of the three keys may be absent, which gives an empty list, but a key that is
        // present must hold only strings.
        fun list(key: String): List<String> {
            val value = root[key] ?: return emptyList()
            require(value is JsonArray && value.all { it is JsonPrimitive && it.isString }) { "\"$key\" must be a list of strings" }
            return value.map { (it as JsonPrimitive).content }
        }
        // Any other key is rejected, not ignored.
        require(root.keys.all { it in setOf("ids", "lines", "sites") }) { "unknown key in ${root.keys}" }
        return IgnoreSource(list("ids"), list("lines"), list("sites"))
    }

    fun loadFromModule(dir: File): IgnoreSource = load(File(dir, "mutation-ignore.json"))
}

/** Part [part] of [of]: the mutants whose number leaves [part] - 1 when divided by [of]. */
data class SplitSpec(val part: Int, val of: Int) {
    /**
     * Number is the 0-based candidate count, so 2/3 takes candidates 1, 4, 7 and so on, and parts
     * 1 to N together cover every candidate once.
     */
    fun takes(number: Int) = number % of == part - 1

    companion object {
        val DEFAULT = SplitSpec(1, 1)

        /** "2/3" gives part 2 of 3; anything else is null. */
        fun parse(value: String): SplitSpec? {
            // "3" or "a/3" yields fewer than two numbers and gives null, and "4/3" fails the range
            // check.
            val (part, of) = value.split('/').mapNotNull(String::toIntOrNull).takeIf { it.size == 2 } ?: return null
            return if (of >= 1 && part in 1..of) SplitSpec(part, of) else null
        }
    }
}

/** One mutant's outcome, as it happens. */
data class MatrixEvent(val mutant: String, val outcome: String, val message: String?)

/**
 * Breaks the chosen steps one mutant at a time and reruns the run on each of its devices; a
 * mutant is killed when the run then fails. Stops at maxMutants, the budget or cancellation.
 */
internal class MatrixRunner(
    private val executor: E2eFlowExecutor,
    private val spec: MutationCliOptions,
    private val isCancelled: () -> Boolean,
    private val log: (String) -> Unit,
    private val events: (MatrixEvent) -> Unit,
) {
    /**
     * Stepping on, a unit is skipped when no session of the assignment runs its flow.
     */
    fun run(plan: RunPlan, drivers: Map<String, Driver>, assignments: List<RunAssignment>, stepFor: (RunSettings) -> E2eFlowInput): ReportData {
        val deadline = spec.budgetMs?.let { System.currentTimeMillis() + it }
        val mutants = LinkedHashMap<String, MutableList<ReportData.Mutant>>()
        var candidates = 0
        var made = 0
        loop@ for (assignment in assignments) {
            for (unit in assignment.run.units) {
                val input = assignment.sessions.firstOrNull { it.flow == unit.name() }?.let(stepFor) ?: continue
                for ((offset, step) in input.steps.withIndex()) {
                    // Step numbers are 1-based in ids, sites and the report.
                    val index = offset + 1
                    if (!spec.shouldBreak(index, unit.name())) continue
                    // Sorting by ordinal makes SKIP come before ALTER, whatever order the options
                    // list them in.
                    for (channel in spec.channels.filter { it.appliesTo(step) }.sortedBy { it.ordinal }) {
                        val id = "${unit.name()}#$index:${channel.name.lowercase()}"
                        // The || short-circuits, so ignored mutants do not advance the candidate
                        // count, and the split numbers only mutants that are not ignored.
                        if (spec.ignore.matches(id, step.text, "${unit.name()}:$index") || !spec.split.takes(candidates++)) continue
                        // The limits are checked only after the split accepts a candidate, so made
                        // counts mutants actually run, and stopping ends every loop.
                        if (made >= spec.maxMutants || deadline?.let { System.currentTimeMillis() >= it } == true || isCancelled()) {
                            log("[mutation] stopped after $made mutant(s)")
                            break@loop
                        }
                        made++
                        val failure = assignment.sessions.groupBy { it.unitId }.firstNotNullOfOrNull { (unitId, steps) ->
                            runMutant(steps, drivers.getValue(unitId), stepFor, unit.name(), index, channel)
                        }
                        val outcome = if (failure != null) "KILLED" else "SURVIVED"
                        events(MatrixEvent(id, outcome, failure?.message))
                        mutants.getOrPut(unit.name()) { ArrayList() } +=
                            ReportData.Mutant(id, index, channel.name.lowercase(), channel.broken(step.text) ?: "(dropped) ${step.text}", outcome, failure?.message)
                    }
                }
            }
        }
        val all = mutants.values.flatten()
        val killed = all.count { it.outcome == "KILLED" }
        return ReportData(
            "mutation",
            mutants.map { (unit, list) -> ReportData.UnitReport(unit, ReportData.Coverage(emptyList()), list) },
            killed, all.size - killed, if (all.isEmpty()) null else killed * 100 / all.size,
        )
    }

    private fun runMutant(
        steps: List<RunSettings>, driver: Driver, stepFor: (RunSettings) -> E2eFlowInput, target: String, index: Int, channel: Channel,
    ): FlowFailure? = try {
        // Only sessions of the target flow get a mutate function, which replaces the text of step
        // index alone and returns null for a dropped step.
        steps.forEach { step ->
            val mutate = if (step.flow == target) { at: Int, text: String -> if (at == index) channel.broken(text) else text } else null
            executor.run(stepFor(step), driver, step, mutate)
        }
        // Null means every session passed, so the mutant survived, while any FlowFailure thrown is
        // the killing failure.
        null
    } catch (failure: FlowFailure) {
        failure
    }

    /**
     * With a minScore of 1 or more, a run that made no mutants exits 1.
     */
    companion object {
        /** 1 when the score is under [minScore]; a run without mutants scores 0. */
        fun exitCode(result: ReportData, minScore: Int?): Int = if (minScore != null && (result.score() ?: 0) < minScore) 1 else 0
    }
}

object MatrixReportFormatter {
    fun render(result: ReportData): String = buildString {
        append("[mutation] score ${result.score()?.let { "$it%" } ?: "n/a"} · ${result.killed()} killed · ${result.survived()} survived")
        // The outcome is padded to 8 characters so that ids line up.
        result.units().flatMap { it.mutants() }.forEach { append("\n[mutation]   ${it.outcome().padEnd(8)} ${it.id()}  ${it.line()}") }
    }
}
