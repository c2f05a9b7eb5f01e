/*
 * Executes a stateless action command by asking the issue actions providers for every action
 * available in the issue's project and running the first action whose name equals the event's
 * name.
 */
package jetbrains.youtrack.workflow.parser.stateless

import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.plugin.getIssueActionsProviders
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.parser.EventCommandExecutor

open class StatelessEventCommandExecutor(field: IField?, event: Event) : EventCommandExecutor(field, event) {
    override fun handleEvent(issue: XdIssue) {
        getIssueActionsProviders()
                .getAllActions(listOf(issue.project))
                .firstOrNull { it.name == event.name }
                ?.let { it.execute(issue) }
    }
}
