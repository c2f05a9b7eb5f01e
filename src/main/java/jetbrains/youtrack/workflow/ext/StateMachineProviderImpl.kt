/*
 * Moves an issue's custom field, when a state machine governs it, to a requested value by finding
 * a non-time event whose transition targets that value and passing that event to the state machine
 * of the project and field. Each lookup goes through getStateMachine, which fails when the project
 * has no machine for the field; hasStateMachine is the check that does not throw. Before the
 * machine handles an event, the event is recorded as the selected transition in the current
 * context.
 */
package jetbrains.youtrack.workflow.ext

import javax.ws.rs.BadRequestException

import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.plugin.StateMachineProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.TimeEvent
import jetbrains.youtrack.workflow.model.Transition

import org.springframework.stereotype.Service

@Service("stateMachineProvider")
class StateMachineProviderImpl : StateMachineProvider {

    /**
     * Target values are tried in iteration order, and the first one that some event can reach from
     * the current state wins. For example, with targets [Fixed, Verified] where only Verified is
     * reachable, the Verified event is sent. If no target is reachable, a BadRequestException
     * carries the caller's message.
     */
    override fun setValueWithStateMachine(issue: XdIssue,
                                          prototype: XdCustomFieldPrototype,
                                          targetValues: Iterable<XdField>,
                                          getErrorMessage: () -> String) {
        // Nothing to do if the issue already has one of the target values
        if (targetValues.contains(prototype.getValue(issue))) {
            // No event is sent here, even when other target values could be reached.
            return
        }
        (targetValues.firstNotNullOfOrNull { getMatchingEventOrNull(issue, prototype, it) }
            ?: throw BadRequestException(getErrorMessage())).let { event ->
            sendEvent(issue, getStateMachine(issue.project, prototype), event)
        }
    }

    override fun getStateMachineEventToMove(
        issue: XdIssue,
        prototype: XdCustomFieldPrototype,
        fieldValue: XdField
    ): String? {
        return getMatchingEventOrNull(issue, prototype, fieldValue)?.name
    }

    /**
     * The selected transition is registered in the context before handle runs, so that it is
     * already recorded while the machine processes the event.
     */
    private fun sendEvent(issue: XdIssue, stateMachine: StateMachine, event: Event) {
        val context = ContextProvider.getContext()
        context.addSelectedTransition(event.name, issue.entity)
        stateMachine.handle(event.name, issue.entity)
    }

    /**
     * A value matches a transition if either its name or its localized name equals the target's
     * name. For example, a value named Fixed with localized name Corrigé matches a target named
     * either way. Time events never qualify. The first matching entry in the transitions map wins,
     * and null means no event leads to the value.
     */
    private fun getMatchingEventOrNull(xdIssue: XdIssue, xdField: XdCustomFieldPrototype, xdFieldValue: XdField): Event? {
        val stateMachine = getStateMachine(xdIssue.project, xdField)
        val toName = xdFieldValue.name
        val toLocalizedName = (xdFieldValue as? XdLocalizableField)?.localizedName
        return stateMachine.getTransitions(xdIssue).entries.firstOrNull { (event, transitions) ->
            event !is TimeEvent && transitions.any { it.target?.let { target -> toName == target.name || toLocalizedName == target.name } == true }
        }?.key
    }

    override fun hasStateMachine(project: XdProject, prototype: XdCustomFieldPrototype): Boolean {
        return StateMachine.getStateMachine(project, prototype) != null
    }

    /**
     * Throws IllegalStateException, naming the project and field, when no state machine is
     * attached, so every caller except hasStateMachine fails in that case.
     */
    fun getStateMachine(project: XdProject, prototype: XdCustomFieldPrototype): StateMachine {
        return checkNotNull(StateMachine.getStateMachine(project, prototype)) {
            "No StateMachine rule found in project ${project.name} for field ${prototype.name}"
        }
    }

    override fun getLocalizedState(issue: XdIssue, prototype: XdCustomFieldPrototype): String? {
        return getStateMachine(issue.project, prototype).getLocalizedState(issue.entity)
    }

    override fun getStateMachineName(project: XdProject, prototype: XdCustomFieldPrototype): String? {
        return getStateMachine(project, prototype).fqName
    }

}
