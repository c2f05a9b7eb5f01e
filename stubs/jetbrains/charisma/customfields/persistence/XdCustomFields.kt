// Stand-in for the host: custom field prototypes, project custom fields and value bundles.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.*
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.sortedBy

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    /** The value type, e.g. "enum", "state", "user", "group", "version", "string", "text", "integer", "float", "date", "period". */
    var valueType by xdStringProp()
    var isMultiValue by xdBooleanProp()

    /** The issue's value of this field (see XdIssue.getFieldValue). */
    fun getValue(issue: XdIssue) = issue.getFieldValue(name)

    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype") {
        fun findByName(name: String) = all().items().firstOrNull { it.name == name }
    }
}

open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    var prototype: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype)
    var project: XdProject by xdLink1(XdProject, onDelete = OnDeletePolicy.CASCADE)
    var canBeEmpty by xdBooleanProp()
    val name get() = prototype.name

    companion object : XdNaturalEntityType<XdProjectCustomField>("ProjectCustomField") {
        fun findProjectCustomField(name: String, project: XdProject) =
            all().items().firstOrNull { it.project == project && it.prototype.name == name }
    }
}

class XdUserProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    var bundle: XdUserBundle by xdLink1(XdUserBundle)

    companion object : XdNaturalEntityType<XdUserProjectCustomField>("UserProjectCustomField")
}

class XdGroupProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    var bundle: XdUserGroupBundle by xdLink1(XdUserGroupBundle)

    companion object : XdNaturalEntityType<XdGroupProjectCustomField>("GroupProjectCustomField")
}

/** The values of a bundle field; createElement makes elements of the kind `elementType` names. */
class XdBundle(entity: Entity) : XdEntity(entity) {
    var name by xdStringProp()
    /** "Field" (plain values, the default), "LocalizableField" (states) or "ProjectVersion". */
    var elementType by xdStringProp()
    val values by xdLink0_N(XdField)

    fun getChildren(): XdQuery<XdField> = values.sortedBy(XdField::ordinal)

    /** Adds a value at the end; a value with the same name already there is an error. */
    fun createElement(name: String): XdField {
        require(getChildren().items().none { it.name == name }) { "Value '$name' already exists in the set" }
        val type: XdEntityType<out XdField> = when (elementType) {
            XdLocalizableField.entityType -> XdLocalizableField
            XdProjectVersion.entityType -> XdProjectVersion
            else -> XdField
        }
        return type.create().also {
            it.name = name
            it.ordinal = values.items().count()
            values.add(it)
        }
    }

    companion object : XdNaturalEntityType<XdBundle>("Bundle")
}

class XdUserBundle(entity: Entity) : XdEntity(entity) {
    val individuals by xdLink0_N(XdUser)
    val groups by xdLink0_N(XdUserGroup)

    fun getUsers(): List<XdUser> = (individuals.items() + groups.items().flatMap { it.users.items() }).distinct().toList()
    fun findElement(login: String) = getUsers().firstOrNull { it.login == login }

    companion object : XdNaturalEntityType<XdUserBundle>("UserBundle")
}

class XdUserGroupBundle(entity: Entity) : XdEntity(entity) {
    val groups by xdLink0_N(XdUserGroup)

    fun findElement(name: String) = groups.items().firstOrNull { it.name == name }

    companion object : XdNaturalEntityType<XdUserGroupBundle>("UserGroupBundle")
}
