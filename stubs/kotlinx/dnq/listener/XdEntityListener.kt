// Stand-in for the host: entity listeners, called after each flush of a session.
package kotlinx.dnq.listener

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.MemSession
import jetbrains.exodus.database.MemStore
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import java.util.concurrent.CopyOnWriteArrayList

/** Sync members run right after the flush; the async ones after the transaction has committed. */
interface XdEntityListener<in T : XdEntity> {
    fun added(added: T) {}
    fun updated(old: T, current: T) {}
    fun removed(removed: T) {}
    fun addedAsync(added: T) {}
    fun updatedAsync(old: T, current: T) {}
    fun removedAsync(removed: T) {}
}

object TransientChangesMultiplexer {
    internal val listeners = CopyOnWriteArrayList<Pair<XdEntityType<*>, XdEntityListener<*>>>()

    /** Tells each listener registered for the changed entity's type (or a supertype). */
    @Suppress("UNCHECKED_CAST")
    fun dispatch(session: MemSession, changes: Set<TransientEntityChange>, olds: Map<TransientEntity, TransientEntity>) {
        for (c in changes) {
            val e = c.transientEntity
            val cls = XdEntityType.byName(e.type)?.entityClass ?: continue
            for ((type, l) in listeners) {
                if (!type.entityClass.isAssignableFrom(cls)) continue
                val listener = l as XdEntityListener<XdEntity>
                val current = e.toXd<XdEntity>()
                when (c.changeType) {
                    EntityChangeType.ADD -> {
                        listener.added(current)
                        MemStore.afterCommit { listener.addedAsync(current) }
                    }
                    EntityChangeType.UPDATE -> {
                        val old = olds.getValue(e).toXd<XdEntity>()
                        listener.updated(old, current)
                        MemStore.afterCommit { listener.updatedAsync(old, current) }
                    }
                    EntityChangeType.REMOVE -> {
                        listener.removed(current)
                        MemStore.afterCommit { listener.removedAsync(current) }
                    }
                }
            }
        }
    }
}

fun <T : XdEntity> TransientChangesMultiplexer.addListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) {
    listeners += entityType to listener
}

fun <T : XdEntity> TransientChangesMultiplexer.removeListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) {
    listeners.removeIf { it.first == entityType && it.second == listener }
}
