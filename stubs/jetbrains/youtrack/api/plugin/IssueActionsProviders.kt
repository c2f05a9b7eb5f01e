// Stand-in for the host: the aggregate of every IssueActionsProvider bean.
package jetbrains.youtrack.api.plugin

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.plugin.action.IssueAction
import jetbrains.youtrack.api.plugin.action.IssueActionsProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject

class IssueActionsProviders {
    fun getAllActions(projects: Iterable<XdProject>): Iterable<IssueAction> =
        ServiceLocator.getBeansOfType(IssueActionsProvider::class.java).flatMap { it.getActions(projects) }

    /** The actions of the issues' projects that apply to every one of the issues. */
    fun getApplicableActions(issues: Iterable<XdIssue>): Iterable<IssueAction> =
        getAllActions(issues.map { it.project }.distinct()).filter { a -> issues.all { a.isApplicable(it) } }
}

val issueActionsProviders = IssueActionsProviders()
