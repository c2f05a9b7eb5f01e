/*
 * Reports issue updates that make an issue newly deleted or turn a draft into a real issue, and
 * names all issues linked to that issue as affected.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.charisma.links.getAllLinkedIssues
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.toSet
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getOldValue
import org.springframework.stereotype.Service

@Service
class IssueLinksTransactionChangesAnalyzer : TransactionChangesAnalyzer {

    override fun isApplicableTo(change: TransientEntityChange): Boolean {
        val entity = change.transientEntity
        if (change.changeType == EntityChangeType.UPDATE && entity.type == XdIssue.entityType) {
            val xdIssue = entity.toXd<XdIssue>()
            // A null old deleted value counts as false, so the issue must be deleted now and not
            // have been deleted before.
            if (xdIssue.deleted && !(xdIssue.getOldValue(XdIssue::deleted) ?: false)) {
                return true
            }
            // Matches a draft owner that was set before this transaction and is cleared now.
            if (xdIssue.draftOwner == null && xdIssue.getOldValue(XdIssue::draftOwner) != null) {
                return true
            }
        }
        return false
    }

    override fun getAffectedIssues(change: TransientEntityChange): Set<XdIssue> {
        return change.transientEntity.toXd<XdIssue>().getAllLinkedIssues().toSet()
    }
}
