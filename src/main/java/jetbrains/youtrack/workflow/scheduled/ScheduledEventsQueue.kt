package jetbrains.youtrack.workflow.scheduled

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.runAs
import jetbrains.youtrack.workflow.model.TimeEvent
import jetbrains.youtrack.workflow.persistence.getFieldToApplicableStateMachine
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList
import mu.KLogging
import org.springframework.stereotype.Component

/**
 * The persistent queue of state-machine time events: the job runs when the earliest is due, fires
 * every due event as the workflow user, then reschedules itself.
 */
@Component("scheduledEventsQueue")
class ScheduledEventsQueue {
    val jobProcessor = JobProcessor("scheduled-events")

    val job: Job = object : Job() {
        override fun execute() {
            runAs(transactional(RunnerJobUserProvider)) {
                val now = System.currentTimeMillis()
                val due = transactional { XdScheduledEvent.all().sortedBy(XdScheduledEvent::time).asSequence().takeWhile { it.time <= now }.toList() }
                // one transaction per event, so a failing one rolls back alone; it is dropped all the same
                for (event in due) {
                    try {
                        RunnerJobEventsHandler(this@ScheduledEventsQueue)(listOf(event))
                    } catch (e: Exception) {
                        logger.error(e) { "Error while handling time event" }
                        transactional { if (!event.isRemoved) event.delete() }
                    }
                }
            }
            reschedule()
        }
    }

    fun reschedule() {
        transactional(RescheduleNext(this))
    }

    /**
     * Plans the time events of the state the issue is in, each [TimeEvent.period] ms from now (or the next
     * millisecond that no event of the issue holds) unless already planned; pending events of the field's
     * other states are dropped.
     */
    fun plan(issue: XdIssue, stateFieldName: String, events: Collection<TimeEvent>) {
        transactional { session ->
            val (stale, kept) = XdScheduledEvent.filter { it.issue eq issue }.toList()
                .partition { e -> TimeEvent.parse(e.event)?.let { it.stateFieldName == stateFieldName && it !in events } == true }
            stale.forEach { it.delete() }
            val taken = kept.mapTo(HashSet()) { it.time }
            for (event in events) {
                if (ExistingEventFinder(issue, event.name)(session) == null) {
                    var time = System.currentTimeMillis() + event.period
                    while (!taken.add(time)) time++
                    XdScheduledEvent.new(issue, time, event.name)
                }
            }
        }
    }

    fun run(issue: XdIssue, event: String) {
        val timeEvent = TimeEvent.parse(event) ?: return
        val machine = issue.project.getFieldToApplicableStateMachine()[timeEvent.stateFieldName.lowercase()]
        if (machine == null) {
            logger.debug(RunTimeEventMessage(timeEvent))
        } else {
            machine.handle(timeEvent, issue.entity)
        }
    }

    companion object : KLogging()
}
