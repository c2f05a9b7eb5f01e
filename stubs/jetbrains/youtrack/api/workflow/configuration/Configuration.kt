// Stand-in for the host: the hooks of the host's workflow engine configuration.
package jetbrains.youtrack.api.workflow.configuration

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.youtrack.core.persistent.issue.XdIssue

/** Beans the host runs workflow with; the host declares at least one of each. */
interface BeforeWorkflowListener

interface AfterWorkflowListener

interface IssueProjectChangeListener {
    fun projectChanged(issue: XdIssue)
}

interface TransactionChangesAnalyzer {
    fun isApplicableTo(change: TransientEntityChange): Boolean
    fun getAffectedIssues(change: TransientEntityChange): Set<XdIssue>
}

interface WorkflowIssueListener {
    fun planStatemachineTimeEvents(issue: XdIssue)
    fun addIgnoreThread()
    fun removeIgnoreThread()
}
