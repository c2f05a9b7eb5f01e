// Stand-in for the host: exceptions raised by workflow rules.
package jetbrains.youtrack.api.workflow.exceptions

import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue

/** An error a rule raised on purpose; it reaches the user as it is. */
open class WorkflowException(message: String?, cause: Throwable? = null) : LogicException(message, cause)

class AssertException(val issue: XdIssue, val ruleName: String, message: String?) : WorkflowException(message)

class FieldRequiredException(val issue: XdIssue, val ruleName: String, val fieldName: String, message: String? = null) :
    WorkflowException(message ?: localizer.localizedMsg("FieldRequiredException.Field_{0}_is_required", fieldName))

class UnknownFieldException(val fieldName: String, val entityType: String, val isIssueField: Boolean = entityType == "Issue") :
    RuntimeException(localizer.localizedMsg("UnknownFieldException.Unknown_field_{0}_{1}", entityType, fieldName))
