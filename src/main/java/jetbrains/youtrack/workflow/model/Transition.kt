/*
 * Binds an event, guard, action and target; a missing guard always matches.
 */
package jetbrains.youtrack.workflow.model

class Transition(val event: Event, val guard: Guard?, val action: Action?, val target: State?) {
    fun matches(context: EventContext) =
        (guard == null) || guard.guard(context)
}
