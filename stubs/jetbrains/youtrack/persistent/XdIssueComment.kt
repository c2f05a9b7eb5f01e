// Stand-in for the host: issue comments, issue link types, issue access and project clone handlers.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.*

class XdIssueComment(entity: Entity) : XdEntity(entity) {
    var issue: XdIssue by xdLink1(XdIssue, onDelete = kotlinx.dnq.link.OnDeletePolicy.CASCADE)
    var project by xdLink0(XdProject)
    var text by xdStringProp()
    var author by xdLink0(XdUser)
    var created by xdLongProp()
    var deleted by xdBooleanProp()
    val mentionedIssues by xdLink0_N(XdIssue)
    val mentionedUsers by xdLink0_N(XdUser)
    val attachments by xdLink0_N(XdIssueAttachment)

    fun isAccessible(operation: Operation, user: XdUser?) = user != null && issue.isAccessible(operation, user)

    companion object : XdNaturalEntityType<XdIssueComment>("IssueComment")
}

/** A link type: A "depends on" B is seen from B as "is required for" A; undirected types have one name. */
class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var sourceToTarget by xdRequiredStringProp()
    var targetToSource by xdStringProp()

    companion object : XdNaturalEntityType<XdIssueLinkPrototype>("IssueLinkPrototype") {
        /** The name the other issue sees a link under, or null for an unknown link name. */
        fun opposite(linkName: String) = all().items().firstNotNullOfOrNull {
            when (linkName) {
                it.sourceToTarget -> it.targetToSource?.ifEmpty { null } ?: it.sourceToTarget
                it.targetToSource -> it.sourceToTarget
                else -> null
            }
        }
    }
}

/** An issue may be used as its project allows, and a draft by its owner. */
fun XdIssue.isAccessible(operation: Operation, user: XdUser?): Boolean =
    user != null && (project.isAccessible(operation, user) || isDraft && draftOwner == user)

interface ProjectCloneHandler {
    enum class Prerequisites { NONE, CLONED_CUSTOM_FIELDS }

    val prerequisites: Prerequisites
    fun clone(source: XdProject, target: XdProject)
}
