package jetbrains.youtrack.workflow.model

/**
 * An on-change rule: runs its action for its event when the issue is changed (runOnChange) or
 * logically deleted (runOnRemoval) and the guard passes.
 */
open class StatelessRule(name: String) : Rule(name) {
    lateinit var event: Event
    lateinit var action: Action
    var guard: Guard? = null
    var runOnRemoval = false
    var runOnChange = true

    constructor(name: String, event: Event) : this(name) {
        this.event = event
    }

    override fun canReallyHandleEvent(event: Event, context: EventContext): Boolean = scriptErrors(context) {
        event == this.event && (if (context.issue.issue.deleted) runOnRemoval else runOnChange) && guard?.guard(context) ?: true
    }

    override fun doHandle(event: Event, context: EventContext): Boolean = scriptErrors(context) {
        profiled(this) { action.action(context) }
        true
    }

    /**
     * Script failures become the rule's localized error; workflow errors pass as they are.
     */
    protected fun <T> scriptErrors(context: EventContext, block: () -> T): T = try {
        block()
    } catch (e: RuntimeException) {
        throw wrapRuntimeException(e, context)
    }
}
