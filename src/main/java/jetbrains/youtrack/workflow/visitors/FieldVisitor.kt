/*
 * Turns a script field object into a field requirement, named when the object has a name and
 * unnamed otherwise.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import org.graalvm.polyglot.Value

class FieldVisitor : ObjectVisitor<FieldRequirement, Value>(setOf("field")) {

    override fun visit(o: Value, ctx: VisitingContext): FieldRequirement {
        val property = o.getProperty(ctx.toFqn("name"), "string", String::class.java)
        return property?.run { FieldRequirement(this) } ?: FieldRequirement()
    }
}
