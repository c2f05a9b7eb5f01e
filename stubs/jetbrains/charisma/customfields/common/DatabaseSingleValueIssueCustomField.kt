// Stand-in for the host: a single-value custom field of an issue as a REST entity.
package jetbrains.charisma.customfields.common

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.customfields.rest.projectCustomField
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity

open class DatabaseSingleValueIssueCustomField<T : DatabaseEntity>(
    @get:JsonIgnore val issue: Issue?, val projectCustomField: ProjectCustomField?
) : IssueCustomField() {
    override val id: String get() = projectCustomField?.id ?: ""

    @Suppress("UNCHECKED_CAST")
    open fun getValueClass(): Class<T> = BundleElement::class.java as Class<T>

    open val hasStateMachine: Boolean get() = false

    /** The issue's value of the field, wrapped in [getValueClass]. */
    open var value: T?
        get() = (prototype.getValue(issue!!.xdEntity) as? XdEntity)?.let { XodusDatabase.wrap(getValueClass(), it.entity) }
        set(value) = issue!!.xdEntity.setFieldValue(prototype.name, value?.xdEntity)

    private val prototype get() = projectCustomField!!.xdEntity.prototype

    override fun canAccess() = projectCustomField?.canAccess() != false

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        if (that.provides(DatabaseSingleValueIssueCustomField<*>::value)) value = (that as DatabaseSingleValueIssueCustomField<T>).value
    }
}

/** The REST entity of [issue]'s value of [field]. */
fun issueCustomField(issue: XdIssue, field: XdProjectCustomField) = DatabaseSingleValueIssueCustomField<DatabaseEntity>(
    XodusDatabase.wrap(Issue::class.java, issue.entity), projectCustomField(field)
)
