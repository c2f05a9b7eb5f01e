/*
 * Decides whether an issue custom field belongs to a state machine and wraps accepted fields in
 * StateMachineIssueCustomField. isAcceptable answers once per field id and caches the result.
 * postProcess casts to DatabaseSingleValueIssueCustomField, so it expects such a field.
 */
package jetbrains.charisma.workflow.statemachine

import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.customfields.rest.IssueCustomFieldPostProcessor
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistent.gapContextLazy
import jetbrains.youtrack.workflow.model.StateMachine

class StateMachineIssueCustomFieldPostProcessor : IssueCustomFieldPostProcessor {
    /**
     * Keyed by field id, so the first answer for an id is reused for every later field with that
     * id.
     */
    private val acceptableFields by gapContextLazy { hashMapOf<String, Boolean>() }

    override fun postProcess(issueCustomField: IssueCustomField): IssueCustomField =
        StateMachineIssueCustomField(issueCustomField as DatabaseSingleValueIssueCustomField<*>)

    override fun isAcceptable(issueCustomField: IssueCustomField): Boolean {
        return acceptableFields.getOrPut(issueCustomField.id) {
            when {
                issueCustomField is StateMachineIssueCustomField -> true
                // The !! throws if this field has no project custom field.
                issueCustomField is DatabaseSingleValueIssueCustomField<*> -> StateMachine.getStateMachine(issueCustomField.projectCustomField!!.xdEntity) != null
                else -> false

            }
        }
    }
}
