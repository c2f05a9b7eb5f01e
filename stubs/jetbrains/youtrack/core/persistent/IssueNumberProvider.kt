// Stand-in for the host: per-project issue number counters, kept outside transactions.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.asSequence
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object IssueNumberProvider {
    private val counters = ConcurrentHashMap<EntityId, AtomicLong>()

    /** Issues whose committed project (before this session) is [project], as transient entities. */
    private fun issues(project: XdProject) = XdIssue.all().asSequence().map { it.entity as TransientEntity }
        .filter { !it.isNew && it.getOldValue("project") == project.entity }

    private fun counter(project: XdProject) = counters.computeIfAbsent(project.entityId) { AtomicLong() }

    fun next(project: XdProject) = counter(project).incrementAndGet()

    /** Gives the last number back unless an issue held it in the project before this session. */
    fun tryRevert(project: XdProject) {
        val c = counter(project)
        val n = c.get()
        if (n > 0 && issues(project).none { it.getOldValue("numberInProject") == n }) c.compareAndSet(n, n - 1)
    }
}

val issueNumberProvider = IssueNumberProvider
