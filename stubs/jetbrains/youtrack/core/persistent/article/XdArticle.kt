// Stand-in for the host: knowledge-base articles.
package jetbrains.youtrack.core.persistent.article

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.*

abstract class XdBaseArticle(entity: Entity) : XdProjectDocument(entity) {
    var project by xdLink0(XdProject)
    var summary by xdStringProp()
    var content by xdStringProp()
}

class XdArticle(entity: Entity) : XdBaseArticle(entity) {
    companion object : XdNaturalEntityType<XdArticle>("Article")
}
