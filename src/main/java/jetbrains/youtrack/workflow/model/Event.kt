/*
 * Events are compared without regard to case: key lower-cases the name with Locale.ROOT, and
 * equality and hashing use only key, so "Cron" equals "cron". A null or blank name is rejected
 * with a localized message. The companion object holds the built-in events.
 */
package jetbrains.youtrack.workflow.model

import java.util.Locale

import jetbrains.youtrack.core.l10n.localizer

open class Event(name: String?) {
    open val name: String = if (name.isNullOrBlank()) {
        throw IllegalArgumentException(localizer.localizedMsg("Event.An_event_can_not_have_empty_or_null_name"))
    } else name

    val key: String
        get() = name.toLowerCase(Locale.ROOT)

    override fun hashCode(): Int {
        return key.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A non-Event gives a null key, which never matches this non-null key.
        if ((other as? Event)?.key != key) return false
        return true
    }

    override fun toString(): String {
        return name
    }

    companion object {
        @JvmStatic
        val BEFORE_FLUSH = Event("__before_flush__")
        @JvmStatic
        val TO_INITIAL = Event("__to_initial__")
        @JvmStatic
        val PLAN_TIME_EVENTS = Event("__plan_time_events__")
        @JvmStatic
        val CRON = Event("__cron__")

    }
}
