/*
 * Exposes one workflow transition as a resource entity, named by its event key, with a missing
 * target resolved to the source state.
 */
package jetbrains.charisma.workflow.statemachine

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.workflow.model.State

open class Transition(
        @field:JsonIgnore
        private val workFlowTransition: jetbrains.youtrack.workflow.model.Transition? = null,
        @field:JsonIgnore
        private val sourceState: State? = null) : Entity() {
    override fun canAccess() = true

    /**
     * For source Open, event fix and no target, this yields Open-fix-Open.
     */
    open val id: String
        get() = "${sourceState!!.name}-${workFlowTransition!!.event.key}-${(workFlowTransition.target
                ?: sourceState).name}"
    /**
     * These initializers run at construction, so both constructor arguments must be non-null.
     */
    open val name: String = workFlowTransition!!.event.key
    open val source: String = sourceState!!.name
    open val target: String = workFlowTransition!!.target?.name ?: sourceState!!.name

}
