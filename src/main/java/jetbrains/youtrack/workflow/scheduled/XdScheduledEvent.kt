/*
 * Stores a scheduled event that links one issue to a required time and event string; events are
 * created through the companion's new factory and indexed on issue and time together.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlin.reflect.KProperty1

class XdScheduledEvent(entity: Entity) : XdEntity(entity) {
    var issue by xdLink1(XdIssue, onDelete = OnDeletePolicy.CASCADE)
    var time by xdRequiredLongProp()
    var event by xdRequiredStringProp()

    companion object : XdNaturalEntityType<XdScheduledEvent>("ScheduledEvent", LegacyStoreContainer) {
        // Assigns every required property inside the new initializer, so the entity is complete
        // when the transaction checks constraints.
        fun new(issue: XdIssue, time: Long, event: String): XdScheduledEvent = new {
            this.issue = issue
            this.time = time
            this.event = event
        }

        // DNQ composite indices are unique, so one issue cannot hold two events with the same time
        // value, even if their event strings differ.
        override val compositeIndices: List<List<KProperty1<XdScheduledEvent, *>>> =
            listOf(listOf(XdScheduledEvent::issue, XdScheduledEvent::time))
    }
}
