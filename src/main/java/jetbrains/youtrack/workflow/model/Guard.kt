/*
 * Decides yes or no for a given event context.
 */
package jetbrains.youtrack.workflow.model

interface Guard {
    fun guard(context: EventContext): Boolean
}
