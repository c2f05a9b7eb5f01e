// Stand-in for the host: the command parser's context (the selected issues).
package jetbrains.youtrack.api.context

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation

interface IContext {
    val selectedIssues: Iterable<XdIssue>
    fun isSelectedIssuesAccessible(operation: Operation): Boolean

    enum class Activity { COMMAND, SEARCH }
}
