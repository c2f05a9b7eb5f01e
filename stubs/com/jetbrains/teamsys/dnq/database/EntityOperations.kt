// Stand-in for the host: change queries on transient entities.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity

object EntityOperations {
    /** True when a property, link or blob outside the given names changed in the current session. */
    @JvmStatic
    fun hasChangesExcepting(entity: TransientEntity, vararg propertyNames: String) = entity.hasChangesExcepting(propertyNames)
}
