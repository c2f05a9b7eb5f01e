/*
 * Workflow-level extension functions that attach files to issues, articles and their comments, and
 * read, replace or delete issue attachments. Each add overload creates a new attachment entity and
 * passes it to the private init routine, together with a lambda that links it to its container.
 * The String overloads first decode base64 into a stream and then take the same path. init spools
 * the stream to a temporary file, stores that file as the entity's "content" blob, links the
 * attachment and schedules deletion of the file. On any failure it deletes the entity and the file
 * and rethrows a localized error.
 */
package jetbrains.youtrack.workflow.api

import java.io.File
import java.io.InputStream

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.util.DeferredIO
import jetbrains.exodus.util.IOUtil
import jetbrains.mps.webr.TikaHolder
import jetbrains.youtrack.article.persistent.attachments
import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiJsAcceptsJson
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.annotations.ApiJsType
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.article.XdBaseArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdAttachment
import jetbrains.youtrack.persistent.XdBaseAttachment
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.attachment.Base64Attach
import jetbrains.youtrack.persistent.attachment.addAttachment
import jetbrains.youtrack.persistent.attachment.removeAttachment
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.sandbox.InputStreamWrapper

import org.apache.commons.io.IOUtils

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiSince("2018.1.40030")
@ApiDoc("Permanently deletes the attachment.")
fun XdIssueAttachment.delete() {
    // Removal goes through the owning issue; when the attachment has no issue, the safe call makes
    // this a no-op.
    issue?.removeAttachment(this)
}

/**
 * Dispatches on the runtime type, and the smart cast selects the more specific typed overload
 * below. Only XdIssue and XdArticle are handled; any other subtype throws
 * IllegalArgumentException.
 */
fun XdProjectDocument.addAttachment(content: InputStream, name: String, charset: String?, mimeType: String?): XdBaseAttachment =
        when (this) {
            is XdIssue -> addAttachment(content, name, charset, mimeType)
            is XdArticle -> addAttachment(content, name, charset, mimeType)
            else -> throw IllegalArgumentException("Unknown descendant of XdProjectDocument: ${this::class.java.name}")
        }

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiSince("2019.2.53994")
@ApiDoc("Attaches a file to the issue.\nMakes `issue.attachments.isChanged` return `true` for the current transaction.")
@ApiDocReturns("The attachment that is added to the issue.")
fun XdIssue.addAttachment(@ApiDoc("The content of the file in binary or base64 form.")
                          @ApiJsType("InputStream|String") content: InputStream,
                          @ApiDoc("The name of the file.") name: String,
                          @ApiDoc("The charset of the file. Only applicable to text files.") charset: String?,
                          @ApiDoc("The MIME type of the file.") mimeType: String?): XdIssueAttachment {
    // The entity is created before its content exists so that init can fill its fields; it is
    // linked to the issue only inside the callback, after the blob is stored.
    val attachment = XdIssueAttachment.new(null)
    // The lambda calls the issue's one-argument addAttachment, which is what links the attachment
    // to this issue.
    attachment.init(content, name, charset, mimeType) { addAttachment(attachment) }
    return attachment
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiJsDocIgnore
@ApiDoc("Attaches a file to the article.\nMakes `article.attachments.isChanged` return `true` for the current transaction.\n@since 2020.2\n@param {InputStream|JsonForArticleAddAttachment|String} content The content of the file in binary or base64 form.")
@ApiDocReturns("The attachment that is added to the article.")
fun XdArticle.addAttachment(content: InputStream,
                            @ApiDoc("The name of the file.") name: String,
                            @ApiDoc("The charset of the file. Only applicable to text files.") charset: String?,
                            @ApiDoc("The MIME type of the file.") mimeType: String?): XdArticleAttachment {
    val attachment = XdArticleAttachment.new(null)
    // Articles are linked on both sides: the attachment joins the article's attachments collection
    // and gets a back-reference to the article. The cast to XdBaseArticle is what exposes the
    // imported attachments property.
    attachment.init(content, name, charset, mimeType) {
        (this as XdBaseArticle).attachments.add(attachment)
        attachment.article = this
    }
    return attachment
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiSince("2020.6.3400")
@ApiDoc("Attaches a file to the issue comment.\nMakes `issue.attachments.isChanged` return `true` for the current transaction.")
@ApiDocReturns("The attachment that is added to the issue comment.")
fun XdIssueComment.addAttachment(@ApiDoc("The content of the file in binary or base64 form.")
                                 @ApiJsType("InputStream|String") content: InputStream,
                                 @ApiDoc("The name of the file.") name: String,
                                 @ApiDoc("The charset of the file. Only applicable to text files.") charset: String?,
                                 @ApiDoc("The MIME type of the file.") mimeType: String?): XdIssueAttachment {
    val attachment = XdIssueAttachment.new(null)
    // The comment's own addAttachment does the linking, so the attachment belongs to the comment
    // rather than directly to an issue.
    attachment.init(content, name, charset, mimeType) { addAttachment(attachment) }
    return attachment
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiJsDocIgnore
@ApiDoc("Attaches a file to the article comment.\nMakes `article.attachments.isChanged` return `true` for the current transaction.\n@since 2020.2.3400\n@param {InputStream|JsonForArticleCommentAddAttachment|String} content The content of the file in binary or base64 form.")
@ApiDocReturns("The attachment that is added to the article comment.")
fun XdArticleComment.addAttachment(@ApiDoc("The content of the file in binary form.") content: InputStream,
                                   @ApiDoc("The name of the file.") name: String,
                                   @ApiDoc("The charset of the file. Only applicable to text files.") charset: String?,
                                   @ApiDoc("The MIME type of the file.") mimeType: String?): XdArticleAttachment {
    val attachment = XdArticleAttachment.new(null)
    attachment.init(content, name, charset, mimeType) { addAttachment(attachment) }
    return attachment
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiJsIgnore
fun XdIssue.addAttachment(content: String, name: String, charset: String?, mimeType: String?): XdIssueAttachment {
    val attachment = XdIssueAttachment.new(null)
    // The String is decoded as base64 by initFromBase64 before the shared stream path runs.
    attachment.initFromBase64(content, name, charset, mimeType) { addAttachment(attachment) }
    return attachment
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiJsIgnore
fun XdArticle.addAttachment(content: String, name: String, charset: String?, mimeType: String?): XdArticleAttachment {
    val attachment = XdArticleAttachment.new(null)
    attachment.initFromBase64(content, name, charset, mimeType) {
        (this as XdBaseArticle).attachments.add(attachment)
        attachment.article = this
    }
    return attachment
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
@ApiJsAcceptsJson
fun XdIssueComment.addAttachment(content: String, name: String, charset: String?, mimeType: String?): XdIssueAttachment {
    val attachment = XdIssueAttachment.new(null)
    attachment.initFromBase64(content, name, charset, mimeType) { addAttachment(attachment) }
    return attachment
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiJsIgnore
fun XdArticleComment.addAttachment(content: String, name: String, charset: String?, mimeType: String?): XdArticleAttachment {
    val attachment = XdArticleAttachment.new(null)
    attachment.initFromBase64(content, name, charset, mimeType) { addAttachment(attachment) }
    return attachment
}

/**
 * Shared by every add overload. The order matters: fields first, then content into the blob, then
 * doInit, and the container link only after all of these have succeeded.
 */
private fun XdAttachment.init(content: InputStream, name: String, charset: String?, mimeType: String?, addToContainer: () -> Unit) {
    fileName = name
    this.charset = charset
    // With no MIME type given, Tika guesses one from the file name alone; for example,
    // "report.pdf" yields application/pdf.
    this.mimeType = mimeType ?: TikaHolder.tika.detect(name)
    // The temporary file is obtained from the scripting context. Its name starts with "attachment"
    // and ends with ".blob".
    val tmpFile = scriptingContextHolder.addTmpFile("attachment", ".blob")
    try {
        writeContentToFile(content, tmpFile)
        // The blob is set from the file, so the file must still exist when the blob is stored;
        // this is why its deletion is deferred and not done at once.
        entity.setBlob("content", tmpFile)
        doInit(null)
        addToContainer()
        // Deletion is registered as a transaction-safe task and then queued on the DeferredIO job
        // processor with a further 5000 ms delay.
        persistentDataEnvironment.executeTransactionSafeTask {
            // Remove the temporary file some time after its content has been stored in the blob.
            DeferredIO.getJobProcessor().queueIn(object : Job() {
                override fun execute() {
                    IOUtil.deleteFile(tmpFile)
                }
            }, 5000)
        }
    } catch (e: Exception) {
        // Removes the half-initialised attachment entity so that no attachment without content is
        // left behind.
        delete()
        IOUtil.deleteFile(tmpFile)
        log.logger.error(e) { "Error writing attachment content" }
        // The original exception is kept as the cause, while workflow code sees only the localized
        // message.
        throw LocalizedLogicException(LocalizationObject("IssueAttachmentsWorkflowApiExtension.Error_writing_attachment_content"), e)
    }
}

private fun XdAttachment.initFromBase64(base64content: String, name: String, charset: String?, mimeType: String?, addToContainer: () -> Unit) {
    // A null result from createFromString means the base64 text could not be parsed. It raises the
    // same localized error before any temporary file is created.
    val attach = Base64Attach.createFromString(base64content)
            ?: throw LocalizedLogicException(LocalizationObject("IssueAttachmentsWorkflowApiExtension.Error_writing_attachment_content"))
    // The decoded content then follows exactly the same path as the InputStream overloads.
    init(attach.content, name, charset, mimeType, addToContainer)
}


@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The content of the file in binary form.")
@ApiSince("2019.2.53994")
fun XdIssueAttachment.getContent(): InputStream? = content?.let { InputStreamWrapper(it) }

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The Base64 representation of the attachment.")
@ApiSince("2021.2")
@ApiDocReturns("The attachment that is added to the article comment.")
fun XdIssueAttachment.getBase64Content(): String? {
    // The stored stream is re-encoded together with the attachment's name and MIME type. The
    // result is null when there is no content or when createFromStream returns null.
    return content?.let {
        Base64Attach.createFromStream(it, this.name, this.mimeType)?.toBase64String()
    }
}

@ApiMethod(scopes = [ApiScope.WORKFLOW, ApiScope.PLUGIN])
fun XdIssueAttachment.setContent(content: InputStream?) = setContentWithLicenseCheck(content)

/**
 * The caller's stream is closed by use, so callers cannot read it again afterwards. The function
 * returns IOUtils.copy's int count, which commons-io reports as -1 for more than Integer.MAX_VALUE
 * bytes.
 */
private fun writeContentToFile(content: InputStream, file: File) = content.use {
    file.outputStream().buffered().use {
        // Flushing before the buffered stream is closed makes sure the final buffered bytes reach
        // the file.
        IOUtils.copy(content, it).also { _ -> it.flush() }
    }
}
