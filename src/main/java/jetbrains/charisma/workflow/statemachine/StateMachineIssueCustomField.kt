/*
 * Wraps an existing single-value issue custom field so that a state-machine field can be read,
 * listed and driven through the resource layer. Reads and writes of its value pass through to the
 * wrapped source field. It builds two read-only lists from the state machine for the issue's
 * project and field: the events that can fire now, and every transition across all states. Both
 * lists skip time-triggered events.
 */
package jetbrains.charisma.workflow.statemachine

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.persistent.GapContext
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.TimeEvent

import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

open class StateMachineIssueCustomField(
        @get:JsonIgnore
        val source: DatabaseSingleValueIssueCustomField<*>? = null) :
        DatabaseSingleValueIssueCustomField<DatabaseEntity>(source?.issue, source?.projectCustomField) {

    /**
     * Always throws, so callers must use the delegated value property instead.
     */
    override fun getValueClass(): Class<DatabaseEntity> {
        throw UnsupportedOperationException()
    }

    /**
     * Null unless overridden; updateFrom reads it only from the incoming entity.
     */
    open val event: Event?
        get() = null

    override val hasStateMachine: Boolean
        get() = true

    // The value is read from and written to the wrapped source field
    override var value: DatabaseEntity? by nullableDelegate {
        object : Delegate<StateMachineIssueCustomField, DatabaseEntity> {
            override fun getValue(thisRef: StateMachineIssueCustomField, property: KProperty<*>): DatabaseEntity? {
                // Yields null when there is no source field.
                return thisRef.source?.value as DatabaseEntity?
            }

            /**
             * Does nothing when there is no source field.
             */
            @Suppress("UNCHECKED_CAST")
            override fun setValue(thisRef: StateMachineIssueCustomField, property: KProperty<*>, value: DatabaseEntity?) {
                (thisRef.source as DatabaseSingleValueIssueCustomField<DatabaseEntity>?)?.value = value
            }
        }
    }

    /**
     * Serves the list as a read-only sub-resource sequence; the filter argument is not applied.
     */
    object PossibleEventsResourceFactory : ReadOnlyResourceFactory<StateMachineIssueCustomField, List<Event>> {

        override fun getSubResourceForEntity(parent: StateMachineIssueCustomField, property: KProperty1<StateMachineIssueCustomField, List<Event>>, filter: ((StateMachineIssueCustomField, Any?) -> Boolean)?): Any? {
            return ReadOnlySequenceWithSubResources(parent, property)
        }
    }

    object AllTransitionsResourceFactory : ReadOnlyResourceFactory<StateMachineIssueCustomField, List<Transition>> {

        override fun getSubResourceForEntity(parent: StateMachineIssueCustomField, property: KProperty1<StateMachineIssueCustomField, List<Transition>>, filter: ((StateMachineIssueCustomField, Any?) -> Boolean)?): Any? {
            return ReadOnlySequenceWithSubResources(parent, property)
        }
    }

    val possibleEvents: List<Event> by readOnlyDelegate(PossibleEventsResourceFactory) {
        // Throws if the issue, project, field or matching state machine is missing.
        val stateMachine = StateMachine.getStateMachine(issue!!.project!!.xdEntity, projectCustomField!!.field!!.xdEntity)!!
        val context = EventContext(source!!.issue!!.entity, stateMachine)
        val possibleEvents = mutableListOf<Event>()
        stateMachine.getTransitions(context).values.forEach { transitions ->
            val transition = transitions.find { it.event !is TimeEvent }
            if (transition != null) {
                val event = transition.event
                val target = transition.target
                // A transition with no target takes the current state's name, so a self-loop on
                // Open shows Open.
                val presentation = target?.name ?: stateMachine.loadState(context)?.name
                possibleEvents.add(Event(event, presentation))
            }
        }

        possibleEvents
    }

    val allTransitions: List<Transition> by readOnlyDelegate(AllTransitionsResourceFactory) {
        val stateMachine = StateMachine.getStateMachine(issue!!.project!!.xdEntity, projectCustomField!!.field!!.xdEntity)
        // Builds one Transition for each non-time transition, paired with its source state; states
        // with 3 and 1 such transitions give 4.
        stateMachine!!.states.values.flatMap { state ->
            state.transitions.values.flatMap { transitions ->
                transitions.asSequence()
                    .filter { it.event !is TimeEvent }
                    .map { Transition(it, state) }
            }
        }
    }

    override fun updateFrom(that: Entity) {
        val i = issue!!
        val projectCustomField = projectCustomField!!
        val prototype = projectCustomField.xdEntity.prototype
        val stateMachine = StateMachine.getStateMachine(i.xdEntity.project, prototype)!!
        val field = that as StateMachineIssueCustomField
        // Other incoming fields are ignored, and without an event the update changes nothing.
        if (that.provides(StateMachineIssueCustomField::event)) {
            val event = (that as StateMachineIssueCustomField).event
            val eventKey = event!!.id
            // Records the move command before the machine handles the event; its text is the
            // prototype's name, a space, then the event key.
            GapContext.value.addMoveCommand(issue!!.entity, prototype.name + ' ' + eventKey)
            stateMachine.handle(eventKey, i.entity)
        }
    }
}
