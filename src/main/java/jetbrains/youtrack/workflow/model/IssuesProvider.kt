/*
 * Maps a project to a query of issues, and each implementation decides which issues it returns.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject

import kotlinx.dnq.query.XdQuery

interface IssuesProvider {
    fun getIssuesQuery(p: XdProject): XdQuery<XdIssue>
}
