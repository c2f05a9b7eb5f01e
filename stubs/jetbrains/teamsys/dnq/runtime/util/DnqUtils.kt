// Stand-in for the host: access to the current session.
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.database.MemStore
import jetbrains.exodus.database.TransientStoreSession

object DnqUtils {
    @JvmStatic
    fun getCurrentTransientSession(): TransientStoreSession = MemStore.session ?: throw IllegalStateException("No current transient session")
}
