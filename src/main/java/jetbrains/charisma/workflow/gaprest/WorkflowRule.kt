package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.scripts.persistent.XdScript

/**
 * A script of a workflow.
 */
class WorkflowRule : DatabaseEntity() {
    override val xdEntity: XdScript by entityDelegate()
    val name: String get() = xdEntity.name
    var workflow: Workflow? by directed(Workflow::class.java)
}
