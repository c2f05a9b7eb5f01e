package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.scripts.persistent.XdEntityScriptParameter

/**
 * A rule parameter whose value is an entity, given by its id.
 */
class EntityWorkflowRuleParameter : WorkflowRuleParameter() {
    override val xdEntity: XdEntityScriptParameter by entityDelegate()
    val name: String get() = xdEntity.name
    var value: Value? by directed(Value::class.java)

    class Value : DatabaseEntity()
}
