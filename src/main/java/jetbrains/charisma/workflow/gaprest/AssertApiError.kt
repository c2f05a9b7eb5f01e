/*
 * Describes an API error payload for a failed workflow assertion. It has a fixed "Assertion
 * failed" message plus the rule name, issue id and draft flag.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.error.ApiError

class AssertApiError(
    error_description: String = "",
    val error_rule_name: String = "",
    val error_issue_id: String = "",
    val error_issue_is_draft: Boolean = false
) : ApiError(
    error_message = "Assertion failed",
    error_description = error_description
) {
    val error_type = "workflow"
    val error_workflow_type = "assert"

    /**
     * Adds rule name and issue id to ApiError's equality. The draft flag is not compared, so
     * errors that differ only in it count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as AssertApiError

        if (error_rule_name != other.error_rule_name) return false
        if (error_issue_id != other.error_issue_id) return false

        return true
    }

    /**
     * Hashes the same fields that equals compares, which keeps the two consistent.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + error_rule_name.hashCode()
        result = 31 * result + error_issue_id.hashCode()
        return result
    }
}
