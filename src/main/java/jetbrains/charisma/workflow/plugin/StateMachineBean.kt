package jetbrains.charisma.workflow.plugin

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.workflow.model.StateMachine

/**
 * A state machine as the custom field plugin shows it for one project field.
 */
class StateMachineBean(
    @get:JsonIgnore val machine: StateMachine,
    @get:JsonIgnore val projectCustomField: ProjectCustomField
) : Entity() {

    val id: String get() = machine.fqName

    val name: String get() = machine.title ?: machine.name

    override fun canAccess() = projectCustomField.canAccess()
}
