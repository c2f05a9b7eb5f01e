// Stand-in for the host: article attachments and comments.
package jetbrains.youtrack.article.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.article.XdBaseArticle
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdAttachment
import kotlinx.dnq.*
import kotlinx.dnq.query.XdMutableQuery

class XdArticleAttachment(entity: Entity) : XdAttachment(entity) {
    var article by xdLink0(XdArticle)

    companion object : XdNaturalEntityType<XdArticleAttachment>("ArticleAttachment") {
        fun new(author: XdUser?) = new { this.author = author }
    }
}

class XdArticleComment(entity: Entity) : XdEntity(entity) {
    var article by xdLink0(XdArticle)
    var text by xdStringProp()
    var author by xdLink0(XdUser)
    val attachments by xdLink0_N(XdArticleAttachment)

    companion object : XdNaturalEntityType<XdArticleComment>("ArticleComment")
}

val XdBaseArticle.attachments get() = XdMutableQuery<XdArticleAttachment>(entity, "attachments")
