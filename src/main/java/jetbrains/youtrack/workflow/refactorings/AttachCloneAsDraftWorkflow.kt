/*
 * Turns on the clone-to-draft listener bean, so its work runs when the application next reaches
 * RUNNING, then records this refactoring as applied.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.refactoring.XdRefactoring

class AttachCloneAsDraftWorkflow : XdRefactoring() {
    override fun apply() {
        val name = WorkflowRefactoringApplicationListener::class.java.simpleName
        // Lowercases only the first character to form the bean name, so
        // "WorkflowRefactoringApplicationListener" becomes
        // "workflowRefactoringApplicationListener".
        val localizedBeanName = name.take(1).lowercase() + name.drop(1)
        val workflowListener = ServiceLocator.getBean(localizedBeanName) as WorkflowRefactoringApplicationListener

        workflowListener.enabled = true

        markApplied()
    }
}
