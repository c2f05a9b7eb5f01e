// Stand-in for the host: script runners and reading the values a script exports.
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.model.ScriptingObject
import mu.KLogger
import org.graalvm.polyglot.Value

data class ScriptFullName(val pkg: String, val name: String) {
    override fun toString() = "$pkg/$name"
}

class ScriptOutputPropertyException(message: String) : Exception(message)

/** Turns the exports of a script into a scripting object; the enabled runner of highest priority loads scripts. */
abstract class AbstractScriptRunner<T : ScriptingObject> {
    open val enabled: Boolean get() = true
    open val priority: Int get() = 0
    abstract val logger: KLogger
    abstract val accessControlDomain: AccessControlDomain

    abstract fun transform(scriptFullName: ScriptFullName, v: Value, isRefreshing: Boolean): T?

    /** [parentScope] is the global scope of the context the script is evaluated in. */
    open fun initParentScope(parentScope: Value, scriptFullName: String) {
        parentScope.put("\$\$scriptFullName", scriptFullName)
    }

    /** Every entry becomes a global of the contexts scripts run in. */
    open fun initEnvironment(environment: MutableMap<String, Any>) {}

    abstract fun contextPoolOf(scriptingObject: ScriptingObject): GraalContextPool
}

fun Value.put(key: String, value: Any?) = putMember(key, value)

private fun matches(v: Value, jsType: String) = jsType.split('|').any {
    when (it) {
        "string" -> v.isString
        "boolean" -> v.isBoolean
        "number" -> v.isNumber
        "function" -> v.canExecute()
        else -> v.hasMembers()
    }
}

/**
 * Reads member [name] (a dotted path for messages; the member is its last segment) as the first of [classes] it
 * converts to. Null when absent; [ScriptOutputPropertyException] when it has none of the types.
 */
@Suppress("UNCHECKED_CAST")
fun <T> getProperty(o: Value, name: String, jsType: String, vararg classes: Class<out T>): T? {
    if (!o.hasMembers()) return null
    val v = o.getMember(name.substringAfterLast('.'))
    if (v == null || v.isNull) return null
    for (c in classes) {
        val r: Any? = when (c) {
            Any::class.java -> if (v.hasMembers() || v.canExecute()) v else v.`as`(Any::class.java)
            Value::class.java -> v.takeIf { matches(it, jsType) }
            else -> runCatching { v.`as`(c.kotlin.javaObjectType) }.getOrNull()
        }
        if (r != null) return r as T
    }
    throw ScriptOutputPropertyException("Property '$name' should be of type $jsType")
}

@JvmName("getMemberProperty")
fun <T> Value.getProperty(name: String, jsType: String, vararg classes: Class<out T>): T? =
    getProperty(this, name, jsType, *classes)

fun <T> getRequiredProperty(o: Value, name: String, jsType: String, vararg classes: Class<out T>): T =
    getProperty(o, name, jsType, *classes) ?: throw ScriptOutputPropertyException("Property '$name' of type $jsType is required")

@JvmName("getRequiredMemberProperty")
fun <T> Value.getRequiredProperty(name: String, jsType: String, vararg classes: Class<out T>): T =
    getRequiredProperty(this, name, jsType, *classes)
