// Stand-in for the host: REST entities of project custom fields and the plugins the custom-field REST asks.
package jetbrains.charisma.customfields.rest

import jetbrains.charisma.customfields.complex.common.BaseBundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.toXd

/** A custom field (prototype). */
class CustomField : DatabaseEntity() {
    override val xdEntity: XdCustomFieldPrototype get() = entity.toXd()
    val name: String get() = xdEntity.name
}

open class ProjectCustomField : DatabaseEntity() {
    override val xdEntity: XdProjectCustomField get() = entity.toXd()
    val field: CustomField? get() = XodusDatabase.wrap(CustomField::class.java, xdEntity.prototype.entity)
    val project: Project get() = XodusDatabase.wrap(Project::class.java, xdEntity.project.entity)

    override fun canAccess() = project.canAccess()
    override fun canUpdate() = project.canUpdate()
}

/** The REST entity of a stored project custom field (a bundle field gets its bundle). */
fun projectCustomField(field: XdProjectCustomField): ProjectCustomField =
    XodusDatabase.wrap(if (field is XdBundleProjectCustomField) BaseBundleProjectCustomField::class.java else ProjectCustomField::class.java, field.entity)

/** What a plugin adds to a project custom field. */
interface ProjectCustomFieldPlugin {
    fun getId(): String
}

interface ProjectCustomFieldPluginExtension {
    fun getName(): String
    fun get(resource: ProjectCustomField): ProjectCustomFieldPlugin
}

interface IssueCustomFieldPostProcessor {
    fun postProcess(issueCustomField: IssueCustomField): IssueCustomField
    fun isAcceptable(issueCustomField: IssueCustomField): Boolean
}
