// Stand-in for the host: transient entities, sessions, their changes and listeners.
package jetbrains.exodus.database

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

interface TransientEntity : Entity {
    /** Created in the current session (since its last flush). */
    val isNew: Boolean
    val isRemoved: Boolean
    /** Names of properties, links and blobs whose value differs from the one at the last flush. */
    val changedNames: Set<String>
    fun hasChanges(): Boolean
    fun hasChanges(name: String): Boolean
    fun hasChangesExcepting(names: Array<out String>): Boolean
    /** Value at the last flush: a Comparable, an Entity, a List<Entity> (multiple link), a ByteArray (blob) or null. */
    fun getOldValue(name: String): Any?
}

enum class EntityChangeType { ADD, UPDATE, REMOVE }

class TransientEntityChange(val transientEntity: TransientEntity, val changeType: EntityChangeType) {
    override fun toString() = "$changeType ${transientEntity.type}[${transientEntity.id}]"
}

interface TransientChangesTracker {
    val changedEntities: Set<TransientEntity>
}

interface TransientStoreSession {
    val transientChangesTracker: TransientChangesTracker
    fun flush()
}

interface TransientStoreSessionListener {
    fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}
    fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}
    fun afterConstraintsFail(session: TransientStoreSession, exceptions: Set<DataIntegrityViolationException>) {}
}

interface TransientEntityStore {
    fun addListener(listener: TransientStoreSessionListener)
    fun removeListener(listener: TransientStoreSessionListener)
    fun getEntity(id: EntityId): Entity?
}
