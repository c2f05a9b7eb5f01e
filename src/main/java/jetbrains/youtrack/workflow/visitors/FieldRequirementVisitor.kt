/*
 * Turns a script requirement object into a field requirement whose type is named and flagged from
 * its settings. Every other member becomes a context key with an expected value.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.scripts.meta.YPrimitiveType
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.Requirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import org.graalvm.polyglot.Value

/**
 * Members under these raw keys are treated as settings and are never turned into context values.
 */
private val predefinedKeys = setOf("type", "name", "multi")

class FieldRequirementVisitor : ObjectVisitor<Requirement, Value>(setOf("requirement")) {
    override fun visit(o: Value, ctx: VisitingContext): Requirement {
        val type = o.getRequiredProperty(ctx.toFqn("type"), "string", String::class.java)
        val fieldName = o.getProperty(ctx.toFqn("name"), "string", String::class.java)
        val multi = o.getProperty(ctx.toFqn("multi"), "boolean", Boolean::class.java)
        // Every other member is a required value, keyed by its context key
        val keyValuePairs = o.memberKeys.filter { !predefinedKeys.contains(it) }.map { key ->
            val value = o.getMember(key)
            // A non-string value is an object: a user is named by its login and anything else by
            // its name. If neither is present, the member key itself is used as the value.
            val s = if (value.isString) value.asString() else {
                value.getProperty(ctx.toFqn(if (type == "User.fieldType") "login" else "name"), "string", String::class.java) ?: key
            }
            key to s
        }.toMap()
        // The type name drops everything from ".fieldType" onwards: "User.fieldType" has the
        // suffix at index 4, which gives "User". A type without the suffix, such as "string", is
        // kept whole.
        val suffixStart = type.indexOf(".fieldType")
        return FieldRequirement().also {
            fieldName?.apply { it.name = this }
            it.type = TypeRequirement().also {
                it.name = if (suffixStart == -1) type else type.substring(0, suffixStart)
                // An absent multi flag means a single value.
                it.multiple = multi ?: false
                // Marks the type as primitive when its stripped name is a known primitive type
                // name.
                it.primitive = YPrimitiveType.primitiveTypes.contains(it.name)
                // Keys and values come from the same map, so the two collections hold the same
                // number of entries.
                it.ctxKeys = keyValuePairs.keys
                it.values = keyValuePairs.values
            }
        }
    }
}
