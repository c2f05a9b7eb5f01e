// Stand-in for the host: REST entities of bundle fields, bundles and bundle elements.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

class BaseBundleProjectCustomField : ProjectCustomField() {
    override val xdEntity: XdBundleProjectCustomField get() = entity.toXd()
    val bundle: BaseBundle<BundleElement> get() = BaseBundle(xdEntity)
}

/** The values of a bundle field. */
class BaseBundle<T : BundleElement>(private val owner: XdBundleProjectCustomField) {
    val values: List<BundleElement>
        get() = owner.bundle.getChildren().asSequence().map { XodusDatabase.wrap(BundleElement::class.java, it.entity) }.toList()
}

open class BundleElement : DatabaseEntity() {
    override val xdEntity: XdField get() = entity.toXd()
    val name: String get() = xdEntity.name ?: ""
}
