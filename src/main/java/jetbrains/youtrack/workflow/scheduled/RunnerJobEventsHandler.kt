/*
 * Runs each given scheduled event against its issue, then deletes the event, all inside one
 * transaction.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.core.legacy.transactional

internal class RunnerJobEventsHandler(val queue: ScheduledEventsQueue) : (List<XdScheduledEvent>) -> Unit {

    override fun invoke(events: List<XdScheduledEvent>) {
        transactional {
            for (event in events) {
                // A failing event is logged and still deleted, so the remaining events in the list
                // keep running.
                try {
                    queue.run(event.issue, event.event)
                } catch (e: Exception) {
                    ScheduledEventsQueue.logger.error(e) { "Error while handling time event" }
                }

                event.delete()
            }
        }
    }

}
