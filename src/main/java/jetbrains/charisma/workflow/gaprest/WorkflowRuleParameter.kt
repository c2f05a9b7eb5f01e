package jetbrains.charisma.workflow.gaprest

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed

/**
 * A parameter of a rule usage.
 */
open class WorkflowRuleParameter : DatabaseEntity() {
    var scriptUsage: WorkflowRuleUsage? by directed(WorkflowRuleUsage::class.java)
}
