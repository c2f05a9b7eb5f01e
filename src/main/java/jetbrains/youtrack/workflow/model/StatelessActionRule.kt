package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder

/**
 * A rule run on demand by its command; its event is an [ActionEvent] set after construction.
 */
class StatelessActionRule(name: String) : StatelessRule(name) {

    /**
     * Runs the action for the context, bound as the current scripting context meanwhile.
     */
    fun handleInContext(context: EventContext) {
        scriptingContextHolder.set(context)
        try {
            handle(event, context)
        } finally {
            scriptingContextHolder.remove()
        }
    }

    /**
     * The caller has bound an EventContext for the issue; a rule without a guard always applies.
     */
    fun checkGuard(issue: XdIssue): Boolean = guard?.let { g ->
        runInContext { g.guard(scriptingContextHolder.get() as? EventContext ?: EventContext(issue.entity, this)) }
    } ?: true
}
