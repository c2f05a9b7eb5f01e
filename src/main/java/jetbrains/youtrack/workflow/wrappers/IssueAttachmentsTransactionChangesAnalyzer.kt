/*
 * Registers a change analyzer for issue attachments. It links each attachment to its issue,
 * watches only the database field behind metaData, and checks access with isAccessible.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType
import org.springframework.stereotype.Service

@Service
open class IssueAttachmentsTransactionChangesAnalyzer : IssueReferencePropertyTransactionChangesAnalyzer<XdIssueAttachment>(
        entityType = XdIssueAttachment.entityType,
        getIssue = XdIssueAttachment::issue,
        fieldNames = arrayOf(XdIssueAttachment::metaData.getDBName(XdIssueAttachment::class.getEntityType())),
        accessChecker = XdIssueAttachment::isAccessible
)
