// Stand-in for the host: lookups the scripting API offers on entity types.
package jetbrains.youtrack.scripts.extensions

import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.asSequence

fun XdUserGroup.Companion.findByName(name: String): XdUserGroup? = all().asSequence().firstOrNull { it.name == name }
