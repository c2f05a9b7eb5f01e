// Stand-in for the host: the per-thread context of a request or command (messages, transitions, moves, new drafts).
package jetbrains.charisma.context

import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

open class StatefulContext {
    class Message(val text: String?, val entity: Entity?)

    /** Messages for the user not yet published. */
    val messages = CopyOnWriteArrayList<Message>()
    /** Event names chosen for issues, in order. */
    val selectedTransitions = mutableListOf<Pair<String, Entity>>()
    /** Issues moved to another project: issue to project. */
    val moveCommands = mutableListOf<Pair<Entity, Entity>>()
    private val newDrafts = mutableSetOf<EntityId>()

    fun addMessage(message: String?, entity: Entity?) {
        messages += Message(message, entity)
    }

    fun addSelectedTransition(eventName: String, entity: Entity) {
        selectedTransitions += eventName to entity
    }

    fun addNewDraft(entity: Entity) {
        newDrafts += entity.id
    }

    fun isNewDraft(entity: Entity) = entity.id in newDrafts
}

object ContextProvider {
    private val local = ThreadLocal.withInitial { StatefulContext() }

    @JvmStatic
    fun getContext(): StatefulContext = local.get()

    val context: StatefulContext
        @JvmName("contextProp") get() = getContext()

    /** Starts a fresh context on this thread (a new request or command). */
    fun reset() = local.remove()
}
