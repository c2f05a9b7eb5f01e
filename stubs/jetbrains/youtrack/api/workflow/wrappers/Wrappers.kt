// Stand-in for the host: the shapes of the script-facing entity wrappers.
package jetbrains.youtrack.api.workflow.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity

interface EntityWrapper {
    val entity: Entity?
}

/** Makes script-facing sequences of entities. */
interface IterableWrapperFactory

/** A script-facing sequence of entities. */
interface WorkflowSequence

/** Reads and writes one property of entities for scripts. */
interface PropertyValueResolver {
    fun get(entity: Entity): Any?
    fun has(entity: Entity): Boolean
    fun set(entity: Entity, value: Any?)
    fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean
    fun isChanged(entity: TransientEntity): Boolean
    fun getOldValue(entity: TransientEntity): Any?
}
