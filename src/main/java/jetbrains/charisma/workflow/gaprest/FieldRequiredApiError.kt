/*
 * Describes an API error payload reported when a workflow requires a field. It carries the field,
 * rule, issue, the allowed transitions and the original command.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.error.ApiError

class FieldRequiredApiError(
    error_description: String = "",
    error_field: String = "",
    val error_rule_name: String = "",
    val error_issue_id: String = "",
    val error_issue_is_draft: Boolean = false,
    val error_transitions: List<String> = ArrayList(),
    val error_original_command: String = "",
    val error_project_custom_field_id: String? = ""
) : ApiError(
    error_message = "Field required",
    error_description = error_description,
    error_field = error_field
) {
    val error_type = "workflow"
    val error_workflow_type = "require"

    /**
     * Transitions are compared as lists, so order matters. The draft flag and the project custom
     * field id are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as FieldRequiredApiError

        if (error_rule_name != other.error_rule_name) return false
        if (error_issue_id != other.error_issue_id) return false
        if (error_transitions != other.error_transitions) return false
        if (error_original_command != other.error_original_command) return false

        return true
    }

    /**
     * Each += step computes 32*result + hash. For example, a super hash of 1 and a rule name hash
     * of 2 give 34. The fields match those in equals.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result += 31 * result + error_rule_name.hashCode()
        result += 31 * result + error_issue_id.hashCode()
        result += 31 * result + error_transitions.hashCode()
        result += 31 * result + error_original_command.hashCode()
        return result
    }
}
