// Stand-in for the host: whether the instance is hosted, and the security logger.
package jetbrains.youtrack.core

import mu.KLogger
import mu.KotlinLogging

/** A hosted instance is started with -Dhosted=true. */
fun isYoutrackHosted(): Boolean = java.lang.Boolean.getBoolean("hosted")

open class KSecurityLogging {
    val securityLogger: KLogger = KotlinLogging.logger("security." + javaClass.name.removeSuffix("\$Companion"))
}
