// Stand-in for the host: users, super users and groups with their permissions.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.*
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.xdQuery

open class XdUser(entity: Entity) : XdEntity(entity) {
    var login by xdRequiredStringProp()
    var fullName by xdStringProp()
    var email by xdStringProp()
    /** Has every permission (the start's "root" user). */
    var isRoot by xdBooleanProp()
    var registered by xdLongProp()
    open val isSystem: Boolean get() = false
    val visibleName get() = fullName ?: login
    val visibleNameWithEmail get() = if (email.isNullOrBlank()) visibleName else "$visibleName <$email>"
    val groups: XdQuery<XdUserGroup> get() = xdQuery { XdUserGroup.all().items().filter { g -> g.users.items().contains(this) } }

    /** Root, super users and members of a group granting the permission have it. */
    fun hasPermission(permission: Permission) =
        isRoot || login == "root" || this is XdSuperUser || groups.items().any { permission.name in it.permissionNames }

    companion object : XdNaturalEntityType<XdUser>("User")
}

open class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object : XdNaturalEntityType<XdSuperUser>("SuperUser") {
        fun doInit(user: XdSuperUser) {
            user.registered = System.currentTimeMillis()
        }
    }
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    /** Names of the granted Permission values, comma separated. */
    var permissions by xdStringProp()
    val users by xdLink0_N(XdUser)
    val permissionNames get() = permissions?.split(',')?.map { it.trim() } ?: emptyList()

    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup")
}
