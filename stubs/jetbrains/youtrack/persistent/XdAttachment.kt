// Stand-in for the host: attachments (content kept in the blob "content").
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.currentUser
import kotlinx.dnq.*
import java.io.InputStream

abstract class XdBaseAttachment(entity: Entity) : XdEntity(entity) {
    var fileName by xdStringProp()
    var charset by xdStringProp()
    var mimeType by xdStringProp()
    var created by xdLongProp()
    var author by xdLink0(XdUser)
    var name: String?
        get() = fileName
        set(value) { fileName = value }
    val content: InputStream? get() = entity.getBlob("content")
}

abstract class XdAttachment(entity: Entity) : XdBaseAttachment(entity) {
    fun doInit(author: XdUser?) {
        created = System.currentTimeMillis()
        this.author = author ?: this.author ?: currentUser
    }
}

class XdIssueAttachment(entity: Entity) : XdAttachment(entity) {
    var issue by xdLink0(XdIssue)
    var comment by xdLink0(XdIssueComment)
    var metaData by xdStringProp()
    val fileUrl: String get() = "/api/files/$entityId"

    fun isAccessible(operation: Operation, user: XdUser?) = user != null && issue.let { it == null || it.isAccessible(operation, user) }

    fun setContentWithLicenseCheck(content: InputStream?) =
        if (content == null) entity.deleteBlob("content") else entity.setBlob("content", content)

    companion object : XdNaturalEntityType<XdIssueAttachment>("IssueAttachment") {
        fun new(author: XdUser?) = new { this.author = author }
    }
}
