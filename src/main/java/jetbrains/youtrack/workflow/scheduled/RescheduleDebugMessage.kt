package jetbrains.youtrack.workflow.scheduled

import java.util.Date

internal class RescheduleDebugMessage(private val event: XdScheduledEvent, private val queue: ScheduledEventsQueue) : () -> Any? {

    /**
     * The message text is built only when this is invoked.
     */
    override fun invoke(): Any? {
        return "Queue ${queue.javaClass.simpleName}: next time event of issue ${event.issue.idReadable} at ${Date(event.time)}"
    }

}
