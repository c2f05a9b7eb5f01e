// Stand-in for the host: operations, permissions and the user a thread runs as.
package jetbrains.youtrack.core.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.toXd

enum class Operation { READ, UPDATE }

enum class Permission { UPDATE_PROJECT, ADMIN_READ_APP, ADMIN_UPDATE_APP }

private val threadUser = ThreadLocal<XdUser?>()

/** The user this thread runs as (null: nobody logged in). */
var currentUser: XdUser?
    get() = threadUser.get()
    set(value) = threadUser.set(value)

fun <T> runAs(user: XdUser, block: () -> T): T {
    val old = currentUser
    currentUser = user
    try {
        return block()
    } finally {
        currentUser = old
    }
}

val loggedInUserOrNull: Entity? get() = currentUser?.entity

object principalManager {
    private val saved = ThreadLocal.withInitial { ArrayDeque<XdUser?>() }

    /** Runs the thread as [user] until [unsetTemporaryServerPrincipal]. */
    fun setTemporaryServerPrincipal(user: Entity) {
        saved.get().addLast(currentUser)
        currentUser = user.toXd<XdUser>()
    }

    fun unsetTemporaryServerPrincipal() {
        currentUser = saved.get().removeLastOrNull()
    }
}
