/*
 * Spring service registered under the name "workflow" that builds a
 * WorkflowProjectCustomFieldPlugin for each project custom field resource. Its three cache maps
 * are created lazily through gapContextLazy and passed to every plugin it builds, so plugins share
 * results already computed for a field instead of recomputing them.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.customfields.rest.ProjectCustomFieldPluginExtension
import jetbrains.charisma.persistent.gapContextLazy
import org.springframework.stereotype.Service

@Service
class WorkflowProjectCustomFieldPluginExtension : ProjectCustomFieldPluginExtension {
    private val fieldsWithStateMachines : HashMap<ProjectCustomField, Collection<StateMachineBean>> by gapContextLazy(this) {
        HashMap<ProjectCustomField, Collection<StateMachineBean>>()
    }

    private val fieldsWithDependentStateMachines : HashMap<ProjectCustomField, Collection<StateMachineBean>> by gapContextLazy(this) {
        HashMap<ProjectCustomField, Collection<StateMachineBean>>()
    }

    private val valuesWithDependentStateMachines : HashMap<ProjectCustomField, Collection<BundleElementWithDependentMachines>> by gapContextLazy(this) {
        HashMap<ProjectCustomField, Collection<BundleElementWithDependentMachines>>()
    }

    override fun getName() = "workflow"

    /**
     * A new plugin object is created on each call; only the shared maps carry state from one call
     * to the next.
     */
    override fun get(resource: ProjectCustomField) = WorkflowProjectCustomFieldPlugin(
            resource,
            fieldsWithStateMachines,
            fieldsWithDependentStateMachines,
            valuesWithDependentStateMachines
    )
}
