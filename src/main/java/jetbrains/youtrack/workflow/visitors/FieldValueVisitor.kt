/*
 * Reads the required name of a field value object and returns it as plain text.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.scripts.persistent.getProperty
import org.graalvm.polyglot.Value

class FieldValueVisitor : ObjectVisitor<String, Value>(setOf("fieldValue")) {

    override fun visit(o: Value, ctx: VisitingContext): String {
        // With !!, a missing name fails with a NullPointerException instead of returning null.
        return o.getProperty(ctx.toFqn("name"), "string", String::class.java)!!
    }
}
