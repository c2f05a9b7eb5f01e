/*
 * Calls reschedule on the scheduled events queue whenever a scheduled event entity is added or
 * updated. Deletions do not trigger it here.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.scripts.model.BaseWorkflowEntityListener

import org.springframework.stereotype.Component

@Component
class ScheduledEventsListener : BaseWorkflowEntityListener<XdScheduledEvent>(XdScheduledEvent) {
    override val isCorrectStage = true
    override fun added(added: XdScheduledEvent) {
        scheduledEventsQueue.reschedule()
    }

    override fun updated(old: XdScheduledEvent, current: XdScheduledEvent) {
        scheduledEventsQueue.reschedule()
    }
}
