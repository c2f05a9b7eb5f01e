/*
 * Exposes an issue's readable id to workflow scripts as a read-only string property, computed from
 * the issue rather than stored. Reads, access checks and change tracking all go through the
 * XdIssue view of the entity, and the old value is rebuilt from the previous project and number.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.isAccessible
import jetbrains.youtrack.scripts.Localization
import jetbrains.youtrack.scripts.wrappers.impl.SimplePropertyValueResolver
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getOldLinkValue
import kotlinx.dnq.util.getOldPrimitiveValue

class IssueIdPropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory?,
                                   val xdProject: XdProject?,
                                   propertyName: String)
    : SimplePropertyValueResolver(iterableWrapperFactory, propertyName, "string") {

    override fun get(entity: Entity): String {
        return entity.toXd<XdIssue>().idReadable
    }

    override fun has(entity: Entity): Boolean {
        return true
    }

    /**
     * A null user makes the elvis return false before any permission check; otherwise the user
     * needs READ access to the issue.
     */
    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean {
        // The issue id is read-only, so write access is never granted
        return !write && entity.toXd<XdIssue>().isAccessible(
            Operation.READ,
            user?.toXd<XdUser>() ?: return false
        )
    }

    /**
     * Only a changed project link counts as an id change here.
     */
    override fun isChanged(entity: TransientEntity): Boolean {
        return entity.hasChanges("project")
    }

    /**
     * Returns null when the issue has no previous project link; otherwise it joins the old project
     * short name and the old number, so short name ABC and number 12 give ABC-12.
     */
    override fun getOldValue(entity: TransientEntity): Any? {
        val xdIssue = entity.toXd<XdIssue>()
        val oldProject = xdIssue.getOldLinkValue("project")?.toXd<XdProject>() ?: return null
        return "${oldProject.shortName}-${xdIssue.getOldPrimitiveValue("numberInProject")}"
    }

    override fun set(entity: Entity, value: Any?) {
        throw LocalizedLogicException(LocalizationObject(Localization.cantSetValue, propertyName))
    }
}
