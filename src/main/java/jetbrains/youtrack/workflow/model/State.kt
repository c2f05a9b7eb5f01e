/*
 * Models one state of a hierarchical state machine. Transitions are grouped by event. When the
 * state has no matching transition, lookup falls back to the enclosing composite state and queues
 * each visited state's exit action on the way. Equality and hashing use only the name.
 */
package jetbrains.youtrack.workflow.model

import org.joda.time.DateTime
import org.joda.time.Period

abstract class State(val name: String, val superState: CompositeState?) {
    val transitions = LinkedHashMap<Event, MutableList<Transition>>()
    var enter: Action? = null
    var exit: Action? = null

    // Queues the exit action, then looks for a matching transition here or in the enclosing states
    internal fun findTransition(event: Event, context: EventContext, actions: MutableList<Action>): Transition? {
        addAction(actions, exit)
        // The first matching transition in insertion order wins. Otherwise the parent is searched,
        // so a nested state's exit action is queued before its parent's.
        return transitions[event]?.firstOrNull { it.matches(context) } ?: superState?.findTransition(event, context, actions)
    }

    abstract fun enterToState(actions: MutableList<Action>): SimpleState

    fun addTransition(event: Event, guard: Guard?, action: Action?, target: State?) =
        transitions.getOrPut(event) { mutableListOf() }.add(Transition(event, guard, action, target))

    internal fun addAction(actions: MutableList<Action>, action: Action?): Boolean? = action?.run { actions.add(this) }

    fun createEvent(name: String) = Event(name)

    fun createTimeEvent(stateMachine: StateMachine, period: Long) =
        TimeEvent(stateMachine.name, stateMachine.fieldName, name, period)

    /**
     * The period is turned into milliseconds from the current time, so a month counts as however
     * long the coming month is.
     */
    fun createTimeEvent(stateMachine: StateMachine, period: Period) =
        createTimeEvent(stateMachine, period.toDurationFrom(DateTime()).millis)

    override fun toString() = name

    override fun hashCode() = name.hashCode()

    override fun equals(other: Any?) = (this === other) || ((other as? State)?.name == name)
}
