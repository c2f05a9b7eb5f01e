// Stand-in for the host: project custom fields whose values come from a bundle.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdBundle
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1

class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    var bundle: XdBundle by xdLink1(XdBundle)

    companion object : XdNaturalEntityType<XdBundleProjectCustomField>("BundleProjectCustomField")
}
