// Stand-in for the host: REST access assertion.
package jetbrains.charisma.persistent.security

import javax.ws.rs.ForbiddenException

/** 403 unless [condition]. */
fun assertAccess(condition: Boolean) {
    if (!condition) throw ForbiddenException()
}
