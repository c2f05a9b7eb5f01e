/*
 * Finds the stored scheduled event for one issue and event name. It is written as a function that
 * is run against a store session.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.core.persistent.issue.XdIssue

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

internal class ExistingEventFinder(private val issue: XdIssue, private val event: String) : (TransientStoreSession) -> XdScheduledEvent? {
    override fun invoke(session: TransientStoreSession): XdScheduledEvent? {
        // An event matches only when both the issue and the event name are equal. If none match,
        // the result is null.
        return XdScheduledEvent.filter { scheduled ->
            scheduled.issue.eq(issue).and(scheduled.event.eq(event))
        }.firstOrNull()
    }
}
