/*
 * Sets the workflow user's full name to the localized workflow user message, then marks this
 * refactoring as applied.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.workflow.persistent.XdWorkflowUser

class RefactoringFixWorkflowUserName : XdRefactoring() {
    override fun apply() {
        XdWorkflowUser.get().fullName = localizer.localizedMsg("WorkflowUser.YouTrack_Workflow")

        markApplied()
    }
}
