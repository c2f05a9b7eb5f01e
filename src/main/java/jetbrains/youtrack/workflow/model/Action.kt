package jetbrains.youtrack.workflow.model

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.workflow.maintenance.WorkflowProfiler

/**
 * One script function (enter, exit, transition or rule action) run with the rule's context.
 */
fun interface Action {
    fun action(context: EventContext)
}

/**
 * Runs a rule's script work and reports its time to the workflow profiler, also on failure.
 */
internal fun <T> profiled(rule: Rule, block: () -> T): T {
    val start = System.nanoTime()
    try {
        return block()
    } finally {
        (ServiceLocator.getBean("workflowProfiler") as WorkflowProfiler).ruleExecuted(rule.fqName, System.nanoTime() - start)
    }
}
