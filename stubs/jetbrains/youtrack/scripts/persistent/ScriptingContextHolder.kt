// Stand-in for the host: the scripting contexts bound to the current thread.
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import java.io.File

/** A stack per thread: [get] is the innermost context, [tail] the outermost. */
class ScriptingContextHolder {
    private val stack = ThreadLocal.withInitial { ArrayDeque<AbstractScriptingContext>() }

    fun get(): AbstractScriptingContext = stack.get().lastOrNull() ?: throw IllegalStateException("No scripting context")

    val current: AbstractScriptingContext? get() = stack.get().lastOrNull()

    val tail: AbstractScriptingContext? get() = stack.get().firstOrNull()

    fun set(context: AbstractScriptingContext) = stack.get().addLast(context)

    fun remove() {
        stack.get().removeLastOrNull()
    }

    /** A temporary file for a script's data, deleted at the latest when the JVM exits. */
    fun addTmpFile(prefix: String, suffix: String): File = File.createTempFile(prefix, suffix).apply { deleteOnExit() }
}

val scriptingContextHolder = ScriptingContextHolder()
