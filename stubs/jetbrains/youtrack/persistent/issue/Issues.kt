// Stand-in for the host: an issue's number after it moved to another project.
package jetbrains.youtrack.persistent.issue

import jetbrains.youtrack.core.persistent.issue.XdIssue

/** Drafts keep no number; otherwise the issue takes its earlier key in its project, or the project's next number. */
@Suppress("UNUSED_PARAMETER")
fun XdIssue.resetProjectData(isDraft: Boolean, isNew: Boolean, noKeyInProject: Boolean) {
    if (!isDraft) assignNumber()
}
