// Stand-in for the host: workflow names, auto-attached workflows and the UI error of a failed rule.
package jetbrains.youtrack.api.workflow

import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.core.persistent.issue.XdProject

interface WorkflowNamesConverter {
    fun getFullOldName(newName: String): String?
    fun getFullNewName(newName: String): String
}

interface WorkflowProvider {
    fun attachAutoAttachedWorkflows(project: XdProject)
}

class WorkflowUILogicException(message: String, val uiMessage: String, val ruleName: String, cause: Throwable) : LogicException(message, cause)
