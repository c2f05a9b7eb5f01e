/*
 * Exposes a workflow event as a resource entity that anyone can read, with an optional
 * presentation label.
 */
package jetbrains.charisma.workflow.statemachine

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity

open class Event(
        @get:JsonIgnore
        val workFlowEvent: jetbrains.youtrack.workflow.model.Event? = null,
        open val presentation: String? = null) : Entity() {

    /**
     * Throws when built without a workflow event.
     */
    open val id: String
        get() = workFlowEvent!!.key

    override fun canAccess(): Boolean = true
}
