/*
 * Turns a requirements object into a list of type requirements. Each member key is converted by
 * toRequirement. Field and link types are delegated to other visitors through ctx.visit. Any other
 * type becomes a TypeRequirement. The resulting field requirements are attached to an "Issue"
 * requirement, and the type requirements are merged into it by name.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.meta.YPrimitiveType
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.Requirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import org.graalvm.polyglot.Value

class RequirementsVisitor : ObjectVisitor<List<TypeRequirement>, Value>(setOf("requirements")) {

    override fun visit(o: Value, ctx: VisitingContext): List<TypeRequirement>? {
        // No requirements are built while the context is refreshing.
        if (ctx.isRefreshing) {
            return null
        }

        val issueReq = TypeRequirement("Issue")

        val keys = o.memberKeys
        val list = keys.map { toRequirement(it, o.getMember(it), ctx) }
        issueReq.fields = list.filterIsInstance<FieldRequirement>()

        // merge type requirements by name, starting with the issue requirement
        val ret = mutableMapOf("Issue" to issueReq)
        for (req in list.filterIsInstance<TypeRequirement>()) {
            val mergedReq = ret[req.name]
            if (mergedReq == null) {
                if (req.name != null) ret[req.name!!] = req
            } else {
                mergedReq.merge(req)
            }
        }

        return listOf(*ret.values.toTypedArray())
    }

    private fun toRequirement(name: String, no: Value, ctx: VisitingContext): Requirement {
        val type = retrieveType(no, ctx)
        // A string type reaches this method only if it is a field type. Link and other types can
        // come only from the object form of type.
        if (isFieldType(type)) {
            val ret = ctx.visit("requirement", no, name) as Requirement
            ret.name = ret.name ?: name
            ret.ctxKey = name
            return ret
        } else if (isLinkType(type)) {
            val ret = ctx.visit("issueLinkRequirement", no, name) as Requirement
            ret.name = ret.name ?: name
            ret.ctxKey = name
            return ret
        } else {
            // The member looks up its entity by login for User, by id for Issue and by name
            // otherwise. When that property is missing, the member's own key is used as the value.
            val byName = if (type == "User") "login" else if (type == "Issue") "id" else "name"
            val fieldMetaValue = getProperty(no, ctx.toFqn(byName), "string", String::class.java)
            val req = TypeRequirement(type)
            req.ctxKeys = listOf(name)
            req.values = listOf(fieldMetaValue ?: name)
            return req
        }
    }

    private fun retrieveType(o: Value, ctx: VisitingContext): String {
        // type may be a string or an object. For an object, its type.$type string is read, and the
        // method throws if that string is absent.
        val typeObj = getRequiredProperty(o, ctx.toFqn("type"), "string|Object", String::class.java, Value::class.java)
        val error = localizer.localizedMsg("RequirementVisitor.Unexpected_requirement_type_See_documentation_of_list_of_allowed_types")
        return when (typeObj) {
            is String -> {
                if (!isFieldType(typeObj)) {
                    throw constructException(ctx.ruleName, error)
                }
                typeObj
            }
            else -> {
                getProperty(typeObj as Value, ctx.toFqn("type.\$type"), "string", String::class.java)
                        ?: throw constructException(ctx.ruleName, error)
            }
        }
    }

    private fun isFieldType(type: String): Boolean {
        return type.endsWith(".fieldType") || YPrimitiveType.primitiveTypes.contains(type)
    }

    private fun isLinkType(type: String): Boolean {
        return XdIssueLinkPrototype.entityType == type
    }
}
