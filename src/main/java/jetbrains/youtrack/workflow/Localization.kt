/*
 * Holds localized texts for workflow event fields, the event command executor and state machine
 * validation, each looked up by its resource key through a delegate.
 */
package jetbrains.youtrack.workflow

import jetbrains.youtrack.api.l10n.localize0
import jetbrains.youtrack.api.l10n.localize1

object Localization {
    val action by localize0("StatelessEventAloneCustomField.Action")
    val event by localize0("StatefulEventAloneCustomField.Event")
    val statefulEvent by localize0("EventFieldValue.event")
    val sendAction by localize0("EventCommandExecutor.Send_action")
    /**
     * These StateMachineVisitor keys describe rules that a state machine declaration must meet.
     */
    val stateMachineShouldDeclareStatesOrDefaultMachine by localize0("StateMachineVisitor.A_state_machine_should_declare_either_states_or_defaultMachine")
    val stateMachineShouldDeclareAlternativeMachinesAndTypeField by localize0("StateMachineVisitor.A_state_machine_should_declare_alternativeMachines_and_typeFieldName_or_neither")
    val typeFieldNameAnsStateFieldNameCantReferToSameField by localize0("StateMachineVisitor.The_typeFieldName_and_stateFieldName_properties_can_t_refer_to_the_same_field")
    val stateMachineMustHaveOneInitialState by localize0("StateMachineVisitor.A_state_machine_must_have_one_initial_state")
    /**
     * Uses localize1 because its text has a {0} placeholder for the number of states marked as
     * initial.
     */
    val onlyOneInitialState by localize1("StateMachineVisitor.A_state_machine_can_have_only_one_initial_state_but_has_{0}_marked_as_initial")
}
