/*
 * Runs a parsed event command against an issue by finding the state machine that owns the event
 * and handing the event to it, together with the issue's entity.
 */
package jetbrains.youtrack.workflow.parser.statefull

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.parser.EventCommandExecutor

open class StatefulEventCommandExecutor(field: IField, event: Event,
                                        val prototype: XdCustomFieldPrototype?) :
        EventCommandExecutor(field, event) {
    override fun handleEvent(issue: XdIssue) {
        // When a custom field prototype is given, the machine is looked up by the issue's project
        // and that prototype; otherwise it is looked up by the issue and the event itself.
        val stateMachines =
                (if (prototype != null)
                    StateMachine.getStateMachine(issue.project, prototype)
                else StateMachine.getStateMachine(issue, event))
        // If no machine is found, the command does nothing.
        stateMachines?.handle(event, issue.entity)
    }
}
