/*
 * Presents a stateless action workflow rule as an issue action. Its name comes from the rule's
 * event, its command prefixes that name with the predefined action keyword, and its description is
 * the rule title. Executing the action runs the rule in a fresh EventContext and then applies the
 * changes that context collected.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.plugin.action.IssueAction
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.scripts.persistent.attachedActiveProjects
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.StatelessActionRule
import jetbrains.charisma.keyword.predefinedFieldAction

class WorkflowIssueAction(private val rule: StatelessActionRule) : IssueAction {

    override val name: String
        get() = rule.event.name

    override val command: String
        get() = "${predefinedFieldAction.presentation} $name"

    /**
     * The rule must have a title, or reading this property throws NullPointerException.
     */
    override val description: String
        get() = rule.title!!

    override fun execute(issue: XdIssue) {
        val eventContext = EventContext(issue.entity, rule)
        rule.handleInContext(eventContext)
        eventContext.applyIterableChanges()
    }

    override fun isApplicable(issue: XdIssue): Boolean {
        // The thread-bound holder lets the guard script reach this context, and the finally block
        // removes it even when the guard throws.
        scriptingContextHolder.set(EventContext(issue.entity, rule))
        try {
            // Because of the short-circuit, the guard is never evaluated for projects where the
            // script is not active.
            return rule.xdScript.attachedActiveProjects.contains(issue.project) && rule.checkGuard(issue)
        } catch (t: Throwable) {
            // Any throwable from the guard is logged through the rule's logger, and the action is
            // then treated as not applicable.
            return rule.withLogging {
                rule.logger.error("Invalid guard for workflow rule ${rule.fqName}", t)
                false
            }
        } finally {
            scriptingContextHolder.remove()
        }
    }
}
