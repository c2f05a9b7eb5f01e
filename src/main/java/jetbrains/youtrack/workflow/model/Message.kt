/*
 * Static functions that scripts can call to add a message to the current context, attached to an
 * issue. message takes its issue from the event context that is currently held for scripting. The
 * show overloads take the issue explicitly, either as a raw entity or as a wrapper.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.context.ContextProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder

@Suppress("unused")
object Message {

    @JvmStatic
    @PluginSandbox
    fun message(message: String?) {
        // Throws ClassCastException if the scripting context currently held is not an
        // EventContext.
        val eventContext = scriptingContextHolder.get() as EventContext
        ContextProvider.context.addMessage(message, eventContext.issue.entity)
    }

    @JvmStatic
    @PluginSandbox
    fun show(message: String?, issue: Entity?) {
        ContextProvider.context.addMessage(message, issue)
    }

    @JvmStatic
    @PluginSandbox
    fun show(message: String?, issue: EntityWrapper) {
        ContextProvider.context.addMessage(message, issue.entity)
    }
}
