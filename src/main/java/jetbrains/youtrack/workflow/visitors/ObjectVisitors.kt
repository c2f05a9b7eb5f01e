/*
 * Holds a registry that maps each key declared by a visitor to that visitor. setVisitors fills the
 * map and rejects duplicate keys. get looks up a visitor by key and throws when none is
 * registered.
 */
package jetbrains.youtrack.workflow.visitors

/**
 * Maps visitor keys to their visitors.
 */
class ObjectVisitors {
    private val visitors: MutableMap<String, ObjectVisitor<Any, Any>> = mutableMapOf()

    @Suppress("UNCHECKED_CAST")
    fun setVisitors(visitors: List<ObjectVisitor<out Any, Any>>) {
        for (visitor in visitors) {
            for (key in visitor.keys) {
                // Entries are kept across calls, so a key already registered by an earlier call
                // also throws here.
                val prevVisitor = this.visitors[key]
                if (prevVisitor != null) {
                    throw IllegalArgumentException("Visitors of class ${prevVisitor.javaClass.name} and ${visitor.javaClass.name} declare the same key: $key")
                }
                // The unchecked cast widens the visitor so that one map can hold visitors of any
                // result type.
                this.visitors[key] = visitor as ObjectVisitor<Any, Any>
            }
        }
    }

    operator fun get(key: String): ObjectVisitor<Any, Any> {
        return visitors[key] ?: throw IllegalArgumentException("No visitor registered under key $key")
    }
}
