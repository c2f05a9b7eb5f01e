package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.core.l10n.localizer
import org.graalvm.polyglot.Value

/**
 * Backs the script global localize(key, ...args): script values are turned into plain strings
 * before formatting.
 */
object WFLocalizer {
    fun localize(key: String, vararg args: Any?): Any? =
        localizer.localizedMsg(key, *args.map { if (it is Value) (if (it.isString) it.asString() else it.toString()) else it }.toTypedArray())
}
