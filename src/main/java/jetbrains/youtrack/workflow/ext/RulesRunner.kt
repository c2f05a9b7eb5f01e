package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.Rule

private const val MAX_ITER = 10

// Placeholder rule; it is never meant to handle events itself
fun createIterableChangesContainer(): Rule = object : Rule("iterableChangesContainer") {
    // Either handler throws NotImplementedError if called, so events must never be dispatched
    // here.
    override fun doHandle(event: Event, context: EventContext): Boolean = TODO()
    override fun canReallyHandleEvent(event: Event, context: EventContext): Boolean = TODO()
}
