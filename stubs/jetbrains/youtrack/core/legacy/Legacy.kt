// Stand-in for the host: transactions over the in-memory store.
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.MemStore
import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.StoreContainer

object LegacyStoreContainer : StoreContainer

/** Runs the block in this thread's session (nested calls join it), flushes and commits; an exception rolls back. */
fun <T> transactional(block: (TransientStoreSession) -> T): T = MemStore.transactional(block)

/** Flushes the current session without ending it. */
fun flush() {
    MemStore.session?.flush()
}
