/*
 * Provides the base for visitors that turn script objects into typed results, along with a context
 * that dispatches by key to registered visitors. The context tracks a dotted path so that property
 * names are qualified by nesting. Errors are wrapped as localized exceptions that name the rule.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException

abstract class ObjectVisitor<T, in O>(val keys: Set<String>) {
    abstract fun visit(o: O, ctx: VisitingContext): T?

    class VisitingContext(val ruleName: String, val isRefreshing: Boolean) {
        // Dotted prefix of the object being visited. It is empty at the top level.
        private var currentPath = ""

        // Dispatches through the visitor bean with the path left unchanged.
        fun visit(visitorKey: String, o: Any): Any? {
            return objectVisitors[visitorKey].visit(o, this)
        }

        // With the path "a" and the suffix "b", the nested visit sees "a.b", and toFqn("name")
        // gives "a.b.name". The old path comes back once the visit returns. An empty suffix leaves
        // the path as it is.
        fun visit(visitorKey: String, o: Any, pathSuffix: String): Any? {
            val oldPath = currentPath
            if (pathSuffix.isNotEmpty()) {
                currentPath = currentWithDot() + pathSuffix
            }
            return visit(visitorKey, o).let {
                currentPath = oldPath
                it
            }
        }

        fun toFqn(name: String): String {
            return currentWithDot() + name
        }

        // Adds a dot only when one is needed, so a path that already ends with "." never gets a
        // second dot.
        private fun currentWithDot(): String {
            return if (currentPath.isNotEmpty() && !currentPath.endsWith(".")) {
                "$currentPath."
            } else {
                currentPath
            }
        }
    }

    companion object {
        fun constructException(ruleName: String, message: String, vararg cause: Exception): LocalizedLogicException {
            return LocalizedLogicException(
                LocalizationObject("ObjectVisitor.Error_while_loading_script_for_rule_{0}_{1}", ruleName, message, cause)
            )
        }
    }
}
