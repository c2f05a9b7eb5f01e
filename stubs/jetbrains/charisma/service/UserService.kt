// Stand-in for the host: the user service (the root user).
package jetbrains.charisma.service

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.asSequence

class UserService {
    /** The user with login "root"; the start creates it. */
    val root: XdUser get() = transactional { XdUser.all().asSequence().first { it.login == "root" } }
}

val userService = UserService()
