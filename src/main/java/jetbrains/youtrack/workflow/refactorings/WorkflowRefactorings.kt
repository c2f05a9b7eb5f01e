/*
 * Spring service that, once constructed, sets the list of workflow refactorings in a fixed order.
 * AttachCloneAsDraftWorkflow only enables the listener; the listener does the project updates
 * later.
 */
package jetbrains.youtrack.workflow.refactorings

import javax.annotation.PostConstruct

import jetbrains.youtrack.refactoring.RefactoringList

import org.springframework.stereotype.Service

@Service
class WorkflowRefactorings : RefactoringList() {
    @PostConstruct
    fun init() {
        refactorings = listOf(
            RefactoringFixWorkflowUserName(),
            AttachCloneAsDraftWorkflow(),
            RefactoringRemoveIncorrectlyNamedGitHubClientComponent(),
            RefactoringRenameProfanity(),
        )
    }
}
