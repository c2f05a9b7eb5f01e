package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.usages

/**
 * A script of a workflow.
 */
class WorkflowRule : DatabaseEntity() {
    override val xdEntity: XdScript by entityDelegate()
    val name: String get() = xdEntity.name
    var workflow: Workflow? by directed(Workflow::class.java)
    /** The rule's use in each project it is attached to. */
    val usages: List<WorkflowRuleUsage> get() = xdEntity.usages.map { XodusDatabase.wrap(WorkflowRuleUsage::class.java, it.entity) }
}
