/*
 * Base for analyzers that map updates of a referencing entity type to the issue it points to.
 * isApplicableTo filters only by type; getAffectedIssues then requires an update, a logged-in
 * user, changes outside the excluded fields and READ access for that user before it returns the
 * single referenced issue.
 */
package jetbrains.youtrack.workflow.wrappers

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.loggedInUserOrNull
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

/**
 * Watches entities of entityType that point to an issue through getIssue; changes limited to
 * fieldNames are not reported.
 */
abstract class IssueReferencePropertyTransactionChangesAnalyzer<E : XdEntity>(val entityType: String,
                                                                              val getIssue: KProperty1<E, XdIssue?>,
                                                                              vararg val fieldNames: String,
                                                                              val accessChecker: (E, Operation, XdUser?) -> Boolean
) : TransactionChangesAnalyzer {

    /**
     * Creates, deletes and updates of this type all pass here; the narrower checks happen in
     * getAffectedIssues.
     */
    override fun isApplicableTo(change: TransientEntityChange): Boolean {
        return change.transientEntity.type == entityType
    }

    override fun getAffectedIssues(change: TransientEntityChange): Set<XdIssue> {
        if (change.changeType == EntityChangeType.UPDATE) {
            // Without a logged-in user nothing is reported.
            loggedInUserOrNull?.also {
                val entity = change.transientEntity.toXd<E>()
                if (hasRelevantChanges(entity, it.toXd<XdUser>())) {
                    // A null issue reference yields an empty set instead of a set holding null.
                    return setOf(getIssue.get(entity) ?: return emptySet())
                }
            }
        }
        return emptySet()
    }

    /**
     * The access check runs only after changes outside fieldNames are found, since &&
     * short-circuits.
     */
    fun hasRelevantChanges(xdEntity: E, user: XdUser): Boolean =
        EntityOperations.hasChangesExcepting(xdEntity.entity as TransientEntity, *fieldNames) && accessChecker(xdEntity, Operation.READ, user)
}
