/*
 * Finds the scheduled event with the earliest time and queues the queue's job on its job processor
 * at that time. It returns the queued job.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.database.TransientStoreSession

import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.sortedBy

internal class RescheduleNext(private val queue: ScheduledEventsQueue) : (TransientStoreSession) -> Job? {

    override fun invoke(session: TransientStoreSession): Job? {
        // If no events are stored, nothing is queued and null is returned.
        val event = XdScheduledEvent.all().sortedBy(XdScheduledEvent::time).firstOrNull() ?: return null

        ScheduledEventsQueue.logger.debug(RescheduleDebugMessage(event, queue))

        return queue.jobProcessor.queueAt(queue.job, event.time)
    }

}
