// Stand-in for the host: stored trusted certificates.
package jetbrains.youtrack.core.ssl

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.*

class XdTrustStorage(entity: Entity) : XdEntity(entity) {
    var name by xdStringProp()
    var certificates by xdBlobStringProp()

    companion object : XdNaturalEntityType<XdTrustStorage>("TrustStorage")
}
