// Stand-in for the host: an entity listener told of added and updated entities once their transaction has committed.
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.dnq.transientChangesMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener

abstract class BaseWorkflowEntityListener<T : XdEntity>(entityType: XdEntityType<T>) {
    /** Events are passed on only while this is true. */
    abstract val isCorrectStage: Boolean

    open fun added(added: T) {}
    open fun updated(old: T, current: T) {}

    init {
        transientChangesMultiplexer.addListener(entityType, object : XdEntityListener<T> {
            override fun addedAsync(added: T) {
                if (isCorrectStage) this@BaseWorkflowEntityListener.added(added)
            }

            override fun updatedAsync(old: T, current: T) {
                if (isCorrectStage) this@BaseWorkflowEntityListener.updated(old, current)
            }
        })
    }
}
