// Stand-in for the host: the event producer that publishes a context's messages, and the issue event listener.
package jetbrains.charisma.event

import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.charisma.context.StatefulContext

class EventProducer {
    /** Every message published so far. */
    val published = CopyOnWriteArrayList<StatefulContext.Message>()

    /** Moves the context's pending messages to [published]. */
    fun publishMessages(context: StatefulContext?) {
        context ?: return
        val pending = context.messages.toList()
        published += pending
        context.messages.removeAll(pending.toSet())
    }
}

open class EventProducerManager {
    var producer: EventProducer? = EventProducer()
}

interface IEventIssueListener {
    /** The marker of the event being applied on this thread (e.g. a silent apply), or null. */
    val currentMarkerAdded: Any?

    fun <T> withMarker(marker: Any?, block: () -> T): T
}

class EventIssueListener : IEventIssueListener {
    private val marker = ThreadLocal<Any?>()
    override val currentMarkerAdded: Any? get() = marker.get()

    override fun <T> withMarker(marker: Any?, block: () -> T): T {
        val old = this.marker.get()
        this.marker.set(marker)
        try {
            return block()
        } finally {
            this.marker.set(old)
        }
    }
}
