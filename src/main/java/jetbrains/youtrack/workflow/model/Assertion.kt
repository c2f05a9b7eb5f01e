package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder

@Suppress("unused")
object Assertion {

    /**
     * Fails the current rule like checkCondition: only true passes.
     */
    @JvmStatic
    @PluginSandbox
    fun assert(condition: Boolean?, message: String?) {
        (scriptingContextHolder.get() as EventContext).checkCondition(condition, message)
    }
}
