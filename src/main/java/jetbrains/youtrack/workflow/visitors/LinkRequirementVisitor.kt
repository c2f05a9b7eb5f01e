/*
 * Builds an issue link requirement as a multi-valued field whose type is the issue link prototype.
 * It holds one issue-set field for each named link direction. The outward name is required, and
 * the inward name and link name are optional.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.Requirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import org.graalvm.polyglot.Value

class LinkRequirementVisitor : ObjectVisitor<Requirement, Value>(setOf("issueLinkRequirement")) {

    /**
     * Computed on each read from the link prototype entity type, and used as the type name of the
     * requirement.
     */
    val linkTypeName: String
        get() = XdIssueLinkPrototype.entityType

    override fun visit(o: Value, ctx: VisitingContext): Requirement {
        val outwardName = o.getRequiredProperty(ctx.toFqn("outward"), "string", String::class.java)
        val inwardName = o.getProperty(ctx.toFqn("inward"), "string", String::class.java)
        val linkName = o.getProperty(ctx.toFqn("name"), "string", String::class.java)

        return FieldRequirement().also {
            linkName?.apply { it.name = this }
            it.type = TypeRequirement(linkTypeName).also { t ->
                t.multiple = true
                // The outward direction always comes first. The inward one is appended only when
                // given, so an outward-only link yields a single field.
                val fields = arrayListOf<FieldRequirement>(
                    issueLinkType(outwardName)
                )
                t.fields = fields
                inwardName?.apply { fields.add(issueLinkType(this)) }
            }
        }
    }

    /**
     * Describes one link direction as a multi-valued field of issues named after that direction.
     */
    fun issueLinkType(name: String): FieldRequirement {
        return FieldRequirement(name).also {
            it.type = TypeRequirement(XdIssue.entityType).also {
                it.multiple = true
            }
        }
    }
}
