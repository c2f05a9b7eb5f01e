/*
 * Decides which issues a transaction change hands to workflow. Only issue entities apply, and only
 * ADD or UPDATE changes touching more than bookkeeping properties, or new drafts. Callers check
 * isApplicableTo before getAffectedIssues on the same change.
 */
package jetbrains.youtrack.workflow.ext

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.context.ContextProvider
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class IssueTransactionChangesAnalyzer : TransactionChangesAnalyzer {

    /**
     * Timestamps, updater, mention links, notified users, email id and cached description renders;
     * edits limited to these never count as changes.
     */
    private val irrelevantPropertyNames =
            listOf(XdIssue::created, XdIssue::updated,
                    XdIssue::updatedBy,
                    XdIssue::mentionedIssues,
                    XdIssue::mentionedUsers)
                    .map { it.name }
                    .toTypedArray() + NOTIFIED_USERS_PROPERTY_NAME + ISSUE_EMAIL_ID_PROPERTY_NAME +
                    "\$\$cachedDescription\$\$" + "\$\$cachedBareDescription\$\$"

    /**
     * Unreported issues also ignore description edits, so typing into a draft's description alone
     * triggers nothing.
     */
    private val irrelevantDraftPropertyNames = irrelevantPropertyNames + "description"

    private val relevantChangeTypes = listOf(EntityChangeType.ADD, EntityChangeType.UPDATE)

    override fun isApplicableTo(change: TransientEntityChange): Boolean {
        return change.transientEntity.type == XdIssue.entityType
    }

    override fun getAffectedIssues(change: TransientEntityChange): Set<XdIssue> {
        val issue = change.transientEntity.toXd<XdIssue>()
        // REMOVE changes always give an empty set.
        val isIssueRelatedChange = relevantChangeTypes.contains(change.changeType)
        return if (isIssueRelatedChange && issue.hasRelevantChanges()) setOf(issue) else emptySet()
    }

    private fun XdIssue.hasRelevantChanges(): Boolean {
        // For example, a reported issue whose only changed property is updated yields false here.
        val changesDetected = if (isReported) {
            EntityOperations.hasChangesExcepting(entity as TransientEntity, *irrelevantPropertyNames)
        } else {
            EntityOperations.hasChangesExcepting(entity as TransientEntity, *irrelevantDraftPropertyNames)
        }
        // A new draft in the current context runs workflow even without relevant property changes.
        return changesDetected || isForceWorkflow()
    }

    private fun XdIssue.isForceWorkflow(): Boolean {
        return ContextProvider.getContext().isNewDraft(entity)
    }
}
