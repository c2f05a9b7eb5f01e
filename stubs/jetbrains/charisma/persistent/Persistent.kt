// Stand-in for the host: REST entities of issues and projects, issue actions, the per-request REST context and the logged-in user.
package jetbrains.charisma.persistent

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.service.userService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.currentUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.toXd
import kotlin.properties.ReadOnlyProperty

class Issue : DatabaseEntity() {
    override val xdEntity: XdIssue get() = entity.toXd()
    val idReadable: String get() = xdEntity.idReadable
    val project: Project? get() = XodusDatabase.wrap(Project::class.java, xdEntity.project.entity)

    /** An issue whose project the user can read. */
    override fun canAccess() = entity.type == XdIssue.entityType && project?.canAccess() != false
}

class Project : DatabaseEntity() {
    override val xdEntity: XdProject get() = entity.toXd()
    val name: String get() = xdEntity.name
    val shortName: String get() = xdEntity.shortName

    override fun canAccess() = xdEntity.isAccessible(Operation.READ, xdLoggedInUser)
    override fun canUpdate() = xdEntity.isAccessible(Operation.UPDATE, xdLoggedInUser)
}

class IssueAction(@get:JsonIgnore val action: jetbrains.youtrack.api.plugin.action.IssueAction) {
    val name: String get() = action.name
    val command: String get() = action.command
    val description: String get() = action.description
}

/** What the REST framework keeps for one request (or one host call) on this thread. */
class GapContext {
    /** Commands that moved issues (issue, command text), in order. */
    val moveCommands = mutableListOf<Pair<Entity, String>>()
    internal val values = HashMap<Any, Any?>()

    fun addMoveCommand(entity: Entity, command: String) {
        moveCommands += entity to command
    }

    companion object {
        private val local = ThreadLocal.withInitial { GapContext() }
        val value: GapContext get() = local.get()

        /** Starts a fresh context on this thread. */
        fun reset() = local.remove()
    }
}

/** A value made once per [GapContext] (per request). */
@Suppress("UNCHECKED_CAST")
fun <T> gapContextLazy(owner: Any? = null, init: () -> T): ReadOnlyProperty<Any?, T> = object : ReadOnlyProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = GapContext.value.values.getOrPut(this) { init() } as T
}

/** Marks events applied without notification. */
val silentApplyEventMarker = Any()

/** The user of this thread, else root. */
val xdLoggedInUser: XdUser get() = currentUser ?: userService.root
