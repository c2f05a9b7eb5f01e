/*
 * A state that holds named sub-states and resolves a path of names, starting at a given index,
 * down to one simple state, creating missing steps when asked. Entering it records its own enter
 * action, then enters its initial sub-state, which is the first simple state added directly to it.
 */
package jetbrains.youtrack.workflow.model

class CompositeState(name: String, superState: CompositeState?) : State(name, superState) {
    private val states = HashMap<String, State>(2)
    internal lateinit var initialState: SimpleState

    private fun <T : State> addState(state: T): T {
        // the first simple sub-state becomes the initial one
        if (!this::initialState.isInitialized && state is SimpleState) {
            initialState = state
        }
        states[state.name] = state
        return state
    }

    /**
     * Every name before the last must be a composite and the last must be a simple state. With
     * create true, the path ("a", "b") adds composite "a" and then simple "b" inside it. With
     * create false, any missing name returns null.
     */
    fun getState(create: Boolean, index: Int, vararg path: String): SimpleState? {
        var result: SimpleState? = null
        val stateName = path[index]
        val state = states[stateName]
        if (index < path.size - 1) {
            val compositeState: CompositeState? = if (create && state == null) addState(CompositeState(stateName, this)) else state as CompositeState?
            if (compositeState != null) {
                result = compositeState.getState(create, index + 1, path = path)
            }
        } else {
            result = (if (create && state == null) addState(SimpleState(stateName, this)) else state as SimpleState?)
        }
        return result
    }

    override fun enterToState(actions: MutableList<Action>): SimpleState {
        addAction(actions, enter)
        // A composite that has only composite sub-states never sets initialState, so entering it
        // throws.
        if (this::initialState.isInitialized) {
            return initialState.enterToState(actions)
        }
        throw IllegalStateException("Composite state has no sub-states")
    }

}
