// Stand-in for the host: what the host's custom fields ask of state machines.
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject

interface StateMachineProvider {
    fun setValueWithStateMachine(issue: XdIssue, prototype: XdCustomFieldPrototype, targetValues: Iterable<XdField>, getErrorMessage: () -> String)
    fun getStateMachineEventToMove(issue: XdIssue, prototype: XdCustomFieldPrototype, fieldValue: XdField): String?
    fun hasStateMachine(project: XdProject, prototype: XdCustomFieldPrototype): Boolean
    fun getLocalizedState(issue: XdIssue, prototype: XdCustomFieldPrototype): String?
    fun getStateMachineName(project: XdProject, prototype: XdCustomFieldPrototype): String?
}
