// Stand-in for the host: issue actions and their providers.
package jetbrains.youtrack.api.plugin.action

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject

interface IssueAction {
    val name: String
    val command: String
    val description: String
    fun execute(issue: XdIssue)
    fun isApplicable(issue: XdIssue): Boolean
}

interface IssueActionsProvider {
    fun getActions(projects: Iterable<XdProject>): Iterable<IssueAction>
}
