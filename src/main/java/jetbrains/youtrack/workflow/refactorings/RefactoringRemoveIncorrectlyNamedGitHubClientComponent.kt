/*
 * Deletes the script stored under one exact full name when such a script exists. The refactoring
 * is marked applied either way, so a missing script still counts as done.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdScript

class RefactoringRemoveIncorrectlyNamedGitHubClientComponent : XdRefactoring() {
    override fun apply() {
        val incorrectlyNamedComponent = XdScript.findByFullName("@jetbrains/youtrack-github-issues-client/ginhub-content-converter")
        if (incorrectlyNamedComponent != null) {
            incorrectlyNamedComponent.delete()
        }
        markApplied()
    }
}
