package jetbrains.youtrack.workflow.ext

/**
 * Told after an on-schedule rule has run.
 */
interface StatelessRuleExecutionListener {
    fun ruleHasExecuted(ruleName: String)
}
