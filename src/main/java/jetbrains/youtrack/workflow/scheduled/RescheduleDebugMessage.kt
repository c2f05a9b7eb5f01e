/*
 * Lazily builds a debug log line naming an issue's next queued time event, its job processor and
 * due time.
 */
package jetbrains.youtrack.workflow.scheduled

import java.util.Date

internal class RescheduleDebugMessage(private val event: XdScheduledEvent, private val queue: ScheduledEventsQueue) : () -> Any? {

    override fun invoke(): Any? {
        // The stored event text joins its parts with newlines, so they are shown as slashes on one
        // line.
        return "Next time event [${event.event.replace('\n', '/')}] of issue ${event.issue.idReadable} queued on ${queue.jobProcessor} for ${Date(event.time)}"
    }

}
