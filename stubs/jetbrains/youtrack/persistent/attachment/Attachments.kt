// Stand-in for the host: adding and removing attachments, and base64 content.
package jetbrains.youtrack.persistent.attachment

import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.article.persistent.attachments
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import java.io.InputStream
import java.util.Base64

/** Content given as base64, plain or as a data URL ("data:<mime>;base64,<data>"). */
class Base64Attach(private val bytes: ByteArray, val mimeType: String?) {
    val content: InputStream get() = bytes.inputStream()

    fun toBase64String() = "data:${mimeType ?: "application/octet-stream"};base64," + Base64.getEncoder().encodeToString(bytes)

    companion object {
        fun createFromString(s: String): Base64Attach? {
            val mime = if (s.startsWith("data:")) s.substringAfter("data:").substringBefore(';').ifEmpty { null } else null
            return try {
                Base64Attach(Base64.getMimeDecoder().decode(s.substringAfter("base64,")), mime)
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        @Suppress("UNUSED_PARAMETER")
        fun createFromStream(stream: InputStream, name: String?, mimeType: String?) = Base64Attach(stream.use { it.readBytes() }, mimeType)
    }
}

fun XdIssue.addAttachment(attachment: XdIssueAttachment) {
    attachments.add(attachment)
    attachment.issue = this
}

fun XdIssue.removeAttachment(attachment: XdIssueAttachment) {
    attachments.remove(attachment)
    attachment.delete()
}

fun XdIssueComment.addAttachment(attachment: XdIssueAttachment) {
    attachments.add(attachment)
    attachment.comment = this
    issue.addAttachment(attachment)
}

fun XdArticleComment.addAttachment(attachment: XdArticleAttachment) {
    attachments.add(attachment)
    article?.let {
        attachment.article = it
        it.attachments.add(attachment)
    }
}
