/*
 * Calls reschedule on the shared scheduled events queue when the application enters the RUNNING
 * state.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.charisma.main.SingleElementApplicationStateListener
import jetbrains.youtrack.api.application.ApplicationState

import org.springframework.stereotype.Component

@Component
class ScheduledEventsApplicationStateListener : SingleElementApplicationStateListener(ApplicationState.RUNNING) {

    override fun changed() {
        scheduledEventsQueue.reschedule()
    }
}
