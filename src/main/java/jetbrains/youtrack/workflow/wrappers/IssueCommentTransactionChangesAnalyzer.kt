/*
 * Registers a change analyzer for issue comments. It ties each comment to its issue through the
 * issue property and checks access with isAccessible.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType
import org.springframework.stereotype.Service

@Service
class IssueCommentTransactionChangesAnalyzer : IssueReferencePropertyTransactionChangesAnalyzer<XdIssueComment>(
    entityType = XdIssueComment.entityType,
    getIssue = XdIssueComment::issue,
    fieldNames = arrayOf(
        XdIssueComment::project.getDBName(XdIssueComment::class.getEntityType()),
        XdIssueComment::mentionedIssues.getDBName(XdIssueComment::class.getEntityType()),
        XdIssueComment::mentionedUsers.getDBName(XdIssueComment::class.getEntityType())
    ),
    accessChecker = XdIssueComment::isAccessible
)
