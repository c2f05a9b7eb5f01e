package jetbrains.youtrack.workflow.model

/**
 * A leaf state: entering it queues only its own enter action.
 */
class SimpleState(name: String, superState: CompositeState?) : State(name, superState) {
    override fun enterToState(actions: MutableList<Action>): SimpleState {
        addAction(actions, enter)
        return this
    }
}
