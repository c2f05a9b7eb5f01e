/*
 * Holds issue property names that the change analyzer ignores, plus two listener accessors.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.charisma.event.IEventIssueListener
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.workflow.configuration.WorkflowIssueListener

const val NOTIFIED_USERS_PROPERTY_NAME = "notifiedUsers"
const val ISSUE_EMAIL_ID_PROPERTY_NAME = "emailMessageId"

/**
 * Looked up by bean name on every read, never cached; the cast throws if the bean has another
 * type.
 */
val workflowIssueListener: WorkflowIssueListener
    get() = ServiceLocator.getBean("workflowIssueListener") as WorkflowIssueListener

val eventIssueListener: IEventIssueListener
    get() = ServiceLocator.getBean("eventIssueListener") as IEventIssueListener
