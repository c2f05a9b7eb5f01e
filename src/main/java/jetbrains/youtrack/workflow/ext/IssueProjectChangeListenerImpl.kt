/*
 * Reacts to an issue moving to another project while workflow rules run in the current
 * transaction. It queues the issue for another rules round and resets project-dependent data when
 * the project differs from the recorded one.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.workflow.configuration.IssueProjectChangeListener
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueKey
import jetbrains.youtrack.persistent.issue.resetProjectData
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.workflow.model.TransactionScopeContext
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

@Service("workflowIssueProjectChangeListener")
class IssueProjectChangeListenerImpl : IssueProjectChangeListener {

    override fun projectChanged(issue: XdIssue) {
        // Acts only inside a rules run, where the scripting context tail is a
        // TransactionScopeContext; otherwise it returns without effect.
        val rulesRunner = (scriptingContextHolder.tail as? TransactionScopeContext)?.rulesRunner ?: return
        val isIssueNew = rulesRunner.issue2project.containsKey(issue)
        rulesRunner.prepareIssue(issue)
        // Resets when no project was recorded for the issue, or when the recorded one differs; for
        // example, recorded A and now B records B and resets.
        if (!isIssueNew || rulesRunner.issue2project[issue] != issue.project) {
            rulesRunner.issue2project[issue] = issue.project
            val isDraftIssue = issue.isDraft
            // The last argument is true when the issue's project trace holds no key for the
            // current project.
            issue.resetProjectData(isDraftIssue, issue.isNew, issue.projectTrace.query(XdIssueKey::project eq issue.project).isEmpty)
        }
    }
}
