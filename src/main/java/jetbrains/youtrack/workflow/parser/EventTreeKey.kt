package jetbrains.youtrack.workflow.parser

import java.util.concurrent.CopyOnWriteArrayList

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.Rule

import org.springframework.stereotype.Component

val eventTreeKey: EventTreeKey
    get() = ServiceLocator.getBean("eventTreeKey") as EventTreeKey

/**
 * Holds the events of the loaded rules by key; the installers keep it filled. A command word finds
 * one field value per installer and event name among the events whose key starts with it.
 */
@Component
class EventTreeKey : PrefixIterableKey<EventFieldValue> {
    private class Entry(val key: String, val event: Event, val rule: Rule, val installer: EventInstaller<*>)

    private val entries = CopyOnWriteArrayList<Entry>()

    fun add(event: Event, rule: Rule, installer: EventInstaller<*>) {
        // Re-adding the same rule's event replaces its entry.
        remove(event.key, rule)
        entries += Entry(event.key, event, rule, installer)
    }

    /**
     * Rules are matched by identity, so a reloaded rule doesn't drop its successor's entries.
     */
    fun remove(key: String, rule: Rule) {
        entries.removeIf { it.key == key && it.rule === rule }
    }

    override fun find(prefix: String): Iterable<EventFieldValue> =
        entries.filter { it.key.startsWith(prefix, ignoreCase = true) }
            .distinctBy { it.installer to it.event.name }
            .map { it.installer.createFieldValue(it.event, 0) }
}
