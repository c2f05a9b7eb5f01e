/*
 * Exposes workflow data for one project custom field: its own state machine, the machines that
 * depend on it, and the bundle values those machines reference. Each result is computed on first
 * read and stored in a caller-supplied map keyed by the field, so later plugins for the same field
 * reuse it; the maps are hidden from JSON.
 */
package jetbrains.charisma.workflow.plugin

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.complex.common.BaseBundle
import jetbrains.charisma.customfields.complex.common.BaseBundleProjectCustomField
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.customfields.rest.ProjectCustomFieldPlugin
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.workflow.model.StateMachine

class WorkflowProjectCustomFieldPlugin(
    @get:JsonIgnore val projectCustomField: ProjectCustomField,
    @get:JsonIgnore val fieldsWithStateMachines: HashMap<ProjectCustomField, Collection<StateMachineBean>>,
    @get:JsonIgnore val fieldsWithDependentStateMachines: HashMap<ProjectCustomField, Collection<StateMachineBean>>,
    @get:JsonIgnore val valuesWithDependentStateMachinesCache: HashMap<ProjectCustomField, Collection<BundleElementWithDependentMachines>>
    ) : Entity(), ProjectCustomFieldPlugin {

    /**
     * The id comes from Entity.clazz.name rather than from the field, so every instance reports
     * the same id.
     */
    private val id = Entity.clazz.name
  
    override fun getId() = id
    
    override fun canAccess() = projectCustomField.canAccess()

    val hasStateMachine get() = stateMachine != null

    val stateMachine : StateMachineBean? get() {
        // A missing state machine is stored as an empty list, so the lookup is not repeated, and
        // only the first item is ever returned.
        val items = fieldsWithStateMachines.getOrPut(projectCustomField) {
            StateMachine.getStateMachine(projectCustomField.xdEntity)?.let { listOf(StateMachineBean(it, projectCustomField)) } ?: emptyList()
        }
        return items.firstOrNull()
    }

    val dependentStateMachines get() = fieldsWithDependentStateMachines.getOrPut(projectCustomField) {
        StateMachine.getDependantStateMachines(projectCustomField.xdEntity).map { StateMachineBean(it, projectCustomField) }
    }

    /**
     * Returns null for fields not backed by a bundle; otherwise it keeps only values that at least
     * one dependent machine uses as a child-machine key, matched by name or by presentation.
     */
    val valuesWithDependentStateMachines get() : Collection<BundleElementWithDependentMachines>? {
        if (projectCustomField !is BaseBundleProjectCustomField) {
            return null
        }
        return valuesWithDependentStateMachinesCache.getOrPut(projectCustomField) {
            ((projectCustomField as BaseBundleProjectCustomField)
                    .bundle as BaseBundle<*>)
                    .values
                    .map { e -> BundleElementWithDependentMachines(e, dependentStateMachines
                            .filter {it.machine.childMachines.containsKey(e.name) || it.machine.childMachines.containsKey(e.xdEntity.presentation) })
                    }.filter { it.machines.isNotEmpty() }
        }

    }

}
