// Stand-in for the host: the issues linked to an issue.
package jetbrains.charisma.links

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.xdQuery

fun XdIssue.getAllLinkedIssues(): XdQuery<XdIssue> = xdQuery {
    entity.getLinkNames().filter { it.startsWith("link:") }.flatMap { entity.getLinks(it) }.distinct().asSequence().map { it.toXd<XdIssue>() }
}
