package jetbrains.youtrack.workflow.maintenance

import java.util.concurrent.ConcurrentHashMap

import org.springframework.stereotype.Component

/**
 * While profiling is on, collects per rule the number of runs, the total and the longest time.
 */
@Component("workflowProfiler")
class WorkflowProfiler {
    @Volatile
    private var profiling = false

    /**
     * Rule name to [runs, total nanos, max nanos].
     */
    private val runs = ConcurrentHashMap<String, LongArray>()

    fun startProfiling() {
        profiling = true
    }

    fun getProfiling() = profiling

    fun getFileName() = "workflow-profile.txt"

    fun ruleExecuted(ruleName: String, nanos: Long) {
        if (!profiling) return
        runs.compute(ruleName) { _, s ->
            (s ?: LongArray(3)).apply { this[0]++; this[1] += nanos; this[2] = maxOf(this[2], nanos) }
        }
    }

    /**
     * One line per rule, the most expensive first.
     */
    fun dump(): String = buildString {
        appendLine("Workflow profile (profiling: $profiling)")
        appendLine("rule\truns\ttotal ms\tmax ms")
        runs.entries.map { it.key to it.value.clone() }.sortedByDescending { it.second[1] }.forEach { (name, s) ->
            appendLine("$name\t${s[0]}\t${s[1] / 1_000_000.0}\t${s[2] / 1_000_000.0}")
        }
    }

    /**
     * Stops profiling; the collected data is dropped only when clear is true.
     */
    fun stop(clear: Boolean?) {
        profiling = false
        if (clear == true) runs.clear()
    }
}
