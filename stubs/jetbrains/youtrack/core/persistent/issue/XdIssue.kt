// Stand-in for the host: issues and the keys they had in projects.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issueNumberProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.currentUser
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.*
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter

/**
 * An issue. Creating one with `XdIssue.new { project = p; summary = "..." }` gives it the next number
 * of its project (drafts get theirs when `isDraft` becomes false), its creation time and reporter.
 *
 * Custom field values: `getFieldValue(name)` / `setFieldValue(name, value)` keep the value of the
 * custom field `name` on the issue entity under that same name: an XdEntity (a bundle element XdField,
 * XdUser, XdUserGroup, XdProjectVersion...) as a link, a collection of XdEntity as a multiple link
 * (read back as a List), a String/Number/Boolean as a property; null clears it. So
 * `(entity as TransientEntity).hasChanges(name)` tells whether the field changed in the session, and
 * `getOldFieldValue(name)` gives its value at the last flush.
 *
 * Issue links: `getLinkedIssues(linkName)` (the outward or inward name of an XdIssueLinkPrototype),
 * `addLinkedIssue(linkName, other)` / `removeLinkedIssue(linkName, other)` also keep the opposite side;
 * stored as multiple links named "link:<linkName>".
 */
class XdIssue(entity: Entity) : XdProjectDocument(entity) {
    var project: XdProject by xdLink1(XdProject)
    var numberInProject by xdLongProp()
    var summary by xdStringProp()
    var description by xdStringProp()
    var created by xdLongProp()
    var updated by xdLongProp()
    var updatedBy by xdLink0(XdUser)
    var reporter by xdLink0(XdUser)
    var resolved by xdNullableLongProp()
    var deleted by xdBooleanProp()
    var draftOwner by xdLink0(XdUser)
    val mentionedIssues by xdLink0_N(XdIssue)
    val mentionedUsers by xdLink0_N(XdUser)
    val projectTrace by xdLink0_N(XdIssueKey)
    val attachments by xdLink0_N(XdIssueAttachment)
    val comments: XdQuery<XdIssueComment> get() = XdIssueComment.filter { it.issue eq this@XdIssue }

    var isDraft: Boolean
        get() = entity.getProperty("isDraft") == true
        set(value) {
            entity.setProperty("isDraft", value)
            if (!value && numberInProject == 0L) assignNumber()
        }
    val isReported get() = !isDraft

    @get:JvmName("idReadableProperty")
    val idReadable: String get() = "${project.shortName}-$numberInProject"
    fun getIdReadable() = idReadable

    fun getFieldValue(name: String): Any? = xd(entity.getLink(name) ?: entity.getLinks(name).toList().ifEmpty { null } ?: entity.getProperty(name))

    fun getOldFieldValue(name: String): Any? = xd((entity as TransientEntity).getOldValue(name))

    fun setFieldValue(name: String, value: Any?) {
        when (value) {
            null -> entity.deleteProperty(name)
            is XdEntity -> entity.setLink(name, value.entity)
            is Iterable<*> -> {
                entity.getLinks(name).toList().forEach { entity.deleteLink(name, it) }
                value.forEach { entity.addLink(name, (it as XdEntity).entity) }
            }
            else -> entity.setProperty(name, value as Comparable<*>)
        }
    }

    fun getLinkedIssues(linkName: String) = XdMutableQuery<XdIssue>(entity, "link:$linkName")

    fun addLinkedIssue(linkName: String, other: XdIssue) {
        getLinkedIssues(linkName).add(other)
        XdIssueLinkPrototype.opposite(linkName)?.let { other.getLinkedIssues(it).add(this) }
    }

    fun removeLinkedIssue(linkName: String, other: XdIssue) {
        getLinkedIssues(linkName).remove(other)
        XdIssueLinkPrototype.opposite(linkName)?.let { other.getLinkedIssues(it).remove(this) }
    }

    /** Takes the key this issue had in its project before, or the project's next number. */
    internal fun assignNumber() {
        val key = projectTrace.items().firstOrNull { it.project == project }
        numberInProject = key?.numberInProject ?: issueNumberProvider.next(project)
        if (key == null) projectTrace.add(XdIssueKey.new { project = this@XdIssue.project; numberInProject = this@XdIssue.numberInProject })
    }

    private fun xd(v: Any?): Any? = when (v) {
        is Entity -> v.toXd<XdEntity>()
        is List<*> -> v.map { (it as Entity).toXd<XdEntity>() }
        else -> v
    }

    companion object : XdNaturalEntityType<XdIssue>("Issue") {
        override fun XdIssue.afterNew() {
            created = System.currentTimeMillis()
            if (reporter == null) reporter = currentUser
            if (!isDraft && entity.getLink("project") != null) assignNumber()
        }
    }
}

class XdIssueKey(entity: Entity) : XdEntity(entity) {
    var project: XdProject? by xdLink0(XdProject)
    var numberInProject by xdLongProp()

    companion object : XdNaturalEntityType<XdIssueKey>("IssueKey")
}
