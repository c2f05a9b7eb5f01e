// Stand-in for the host: documents that belong to a project (issues, articles).
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity

abstract class XdProjectDocument(entity: Entity) : XdEntity(entity)
