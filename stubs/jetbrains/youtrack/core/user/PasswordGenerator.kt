// Stand-in for the host: gives a user a random password.
package jetbrains.youtrack.core.user

import java.security.SecureRandom
import java.util.Base64
import jetbrains.youtrack.core.persistent.user.XdUser

object PasswordGenerator {
    fun generateFor(user: XdUser) {
        val bytes = ByteArray(18).also { SecureRandom().nextBytes(it) }
        user.entity.setProperty("password", Base64.getEncoder().encodeToString(bytes))
    }
}
