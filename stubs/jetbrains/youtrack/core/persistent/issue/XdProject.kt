// Stand-in for the host: projects.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.*
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter

class XdProject(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp()
    var description by xdStringProp()
    var archived by xdBooleanProp()
    var leader: XdUser by xdLink1(XdUser)
    /** Users who may read the project; none set: everybody. */
    var team by xdLink0(XdUserGroup)
    val displayName get() = name
    val customFields: XdQuery<XdProjectCustomField> get() = XdProjectCustomField.filter { it.project eq this@XdProject }
    val issues: XdQuery<XdIssue> get() = XdIssue.filter { it.project eq this@XdProject }

    /** The leader and users with UPDATE_PROJECT may do anything; others may read when in the team (or no team is set). */
    fun isAccessible(operation: Operation, user: XdUser?): Boolean = user != null && (user == leader ||
            user.hasPermission(Permission.UPDATE_PROJECT) ||
            operation == Operation.READ && team.let { it == null || it.users.items().contains(user) })

    companion object : XdNaturalEntityType<XdProject>("Project")
}
