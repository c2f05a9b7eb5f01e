/*
 * Widens the scripting class shutter's lookup allowlist with workflow classes, given both as class
 * objects and as fully qualified names.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.scripts.persistent.ScriptingClassShutter

open class WorkflowClassShutter : ScriptingClassShutter() {
    override fun getClassesAllowedForLookup() = super.getClassesAllowedForLookup() + CLASSES_ALLOWED_FOR_LOOKUP

    /**
     * The parent's list is copied before the two names are added, so they extend it rather than
     * change it.
     */
    override fun getClassNamesAllowedForLookup() = super.getClassNamesAllowedForLookup().toMutableList().apply {
        add("jetbrains.youtrack.workflow.model.SideEffect")
        add("jetbrains.youtrack.workflow.ext.Count")
    }

    companion object {
        val CLASSES_ALLOWED_FOR_LOOKUP: Set<Class<out Any>> = setOf(
            Assertion::class.java,
            Message::class.java
        )
    }
}
