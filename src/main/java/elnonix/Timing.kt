package elnonix

import java.util.concurrent.ConcurrentHashMap

/** Collects how long each flow and each phase (step kind, driver start) took, in milliseconds. */
class TimingRecorder(private val trace: (String) -> Unit) {
    private val steps = ConcurrentHashMap<String, Long>()
    private val phases = ConcurrentHashMap<String, Long>()

    /** A null [flow] counts toward the phase only, such as a driver's own metrics. */
    fun record(flow: String?, phase: String, millis: Long) {
        flow?.let { steps.merge(it, millis, Long::plus) }
        phases.merge(phase, millis, Long::plus)
        trace("[timing] ${flow ?: "driver"} $phase $millis ms")
    }

    fun steps(): Map<String, Long> = steps.toSortedMap()

    fun phases(): Map<String, Long> = phases.toSortedMap()

    fun totals(): Map<String, Long> = mapOf("flows" to steps.size.toLong(), "ms" to steps.values.sum())
}

object TimingReport {
    fun summary(steps: Map<String, Long>, totals: Map<String, Long>): List<String> =
        listOf("[timing] ${totals["flows"]} flow(s) in ${totals["ms"]} ms") +
            steps.map { (flow, ms) -> "[timing]   $flow $ms ms" }

    fun details(phases: Map<String, Long>): List<String> =
        phases.entries.sortedByDescending { it.value }.map { (phase, ms) -> "[timing]   phase $phase $ms ms" }
}
