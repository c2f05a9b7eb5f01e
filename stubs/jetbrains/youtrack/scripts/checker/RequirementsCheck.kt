// Stand-in for the host: the check of a loaded rule's Issue field requirements in a project, with quick fixes.
package jetbrains.youtrack.scripts.checker

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserBundle
import jetbrains.charisma.customfields.persistence.XdUserGroupBundle
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.checker.problem.QuickFix
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.model.RequirementsContainer
import jetbrains.youtrack.scripts.model.ScriptingObject
import jetbrains.youtrack.scripts.requirement.TypeRequirement

/** Requirement type to prototype value type (others are kept as they are). */
private val valueTypes = mapOf("EnumField" to "enum", "State" to "state", "ProjectVersion" to "version", "OwnedField" to "ownedField",
    "Build" to "build", "User" to "user", "UserGroup" to "group", "int" to "integer", "instant" to "date")

/** Value types of bundle fields to the kind of their elements. */
private val elementTypes = mapOf("enum" to XdField.entityType, "ownedField" to XdField.entityType, "build" to XdField.entityType,
    "state" to XdLocalizableField.entityType, "version" to XdProjectVersion.entityType)

/** A missing Issue field, or a missing value of a bundle field, is a problem that the project's updaters may fix. */
class RequirementsCheck : ApplicabilityCheck {
    override fun check(project: XdProject, scriptingObject: ScriptingObject): List<ValidationProblem> =
        (scriptingObject as? RequirementsContainer)?.requirements.orEmpty().filter { it.name == XdIssue.entityType }
            .flatMap { it.fields }.filter { it.type?.name != XdIssueLinkPrototype.entityType }
            .flatMap { check(project, it.name!!, it.type!!) }

    private fun check(project: XdProject, name: String, type: TypeRequirement): List<ValidationProblem> {
        val field = XdProjectCustomField.findProjectCustomField(name, project)
            ?: return listOf(RequirementProblem(project, "field_$name", "RequirementsCheck.Field_{0}_is_missing_in_project_{1}",
                "RequirementsCheck.Attach_field_{0}_to_project_{1}", name, project.name) { attach(project, name, type) })
        val bundle = (field as? XdBundleProjectCustomField)?.bundle ?: return emptyList()
        return type.values.filter { v -> bundle.getChildren().items().none { it.name == v } }.map { v ->
            RequirementProblem(project, "value_${name}_$v", "RequirementsCheck.Field_{0}_has_no_value_{2}_in_project_{1}",
                "RequirementsCheck.Add_value_{2}_to_field_{0}", name, project.name, v) { bundle.createElement(v) }
        }
    }

    /** Attaches the prototype [name] (a new one of [type] if there is none); a bundle field gets a bundle of the required values. */
    private fun attach(project: XdProject, name: String, type: TypeRequirement) {
        val proto = XdCustomFieldPrototype.findByName(name)
            ?: XdCustomFieldPrototype.new { this.name = name; valueType = valueTypes[type.name] ?: type.name; isMultiValue = type.multiple }
        when (val kind = elementTypes[proto.valueType]) {
            null -> when (proto.valueType) {
                "user" -> XdUserProjectCustomField.new { prototype = proto; this.project = project; bundle = XdUserBundle.new {} }
                "group" -> XdGroupProjectCustomField.new { prototype = proto; this.project = project; bundle = XdUserGroupBundle.new {} }
                else -> XdProjectCustomField.new { prototype = proto; this.project = project }
            }
            else -> XdBundleProjectCustomField.new {
                prototype = proto; this.project = project
                bundle = XdBundle.new { this.name = name; elementType = kind }.apply { type.values.forEach { createElement(it) } }
            }
        }
    }
}

private class RequirementProblem(project: XdProject, override val problemKey: String, messageKey: String, fixKey: String,
                                 vararg args: Any?, fix: () -> Unit) : ValidationProblem() {
    override val message: String = localizer.localizedMsg(messageKey, *args)
    override val quickFixes: List<QuickFix> = listOf(object : QuickFix {
        override val description = localizer.localizedMsg(fixKey, *args)
        override val permitted get() = project.isAccessible(Operation.UPDATE, xdLoggedInUser)
        override fun apply() = fix()
    })
}
