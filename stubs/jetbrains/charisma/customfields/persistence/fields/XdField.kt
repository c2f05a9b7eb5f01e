// Stand-in for the host: bundle elements (values of custom fields).
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.*

open class XdField(entity: Entity) : XdEntity(entity) {
    var name by xdStringProp()
    var ordinal by xdIntProp()
    var description by xdStringProp()
    open val presentation: String? get() = name

    companion object : XdNaturalEntityType<XdField>("Field")
}

open class XdLocalizableField(entity: Entity) : XdField(entity) {
    var localizedName by xdStringProp()
    var isResolved by xdBooleanProp()
    override val presentation get() = localizedName ?: name

    companion object : XdNaturalEntityType<XdLocalizableField>("LocalizableField")
}

class XdProjectVersion(entity: Entity) : XdField(entity) {
    var released by xdBooleanProp()
    var archived by xdBooleanProp()
    var releaseDate by xdNullableLongProp()

    companion object : XdNaturalEntityType<XdProjectVersion>("ProjectVersion")
}
