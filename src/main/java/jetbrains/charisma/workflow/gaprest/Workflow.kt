/*
 * Exposes a stored script package as a workflow resource, with its rules as owned children and its
 * project attachments as both a deprecated filtered collection and a list of usages. Every
 * property except projects is always treated as updatable.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed_collection
import jetbrains.youtrack.scripts.gaprest.ScriptPackage
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.scripts.persistent.projects
import kotlin.reflect.KProperty1

class Workflow : ScriptPackage() {
    override val xdEntity: XdScriptPackage
        get() = super.xdEntity


    var rules by child_many(WorkflowRule::workflow).resource(WorkflowRulesResourceFactory)

    // Only the "projects" property is subject to the base class update check
    override fun canUpdateProperty(property: KProperty1<*, *>): Boolean {
        if (property.name != "projects")
            return true
        return super.canUpdateProperty(property)
    }

    @Deprecated(message = "see usages")
    var projects by directed_collection(::WorkflowProjects).filter { _, value -> (value as Project).canUpdate() }

    /**
     * Builds one usage per project attached to the entity, pointing each back at this workflow,
     * then drops projects the caller cannot access.
     */
    val usages: Iterable<WorkflowUsage>
        get() = xdEntity.projects.map {
            WorkflowUsage(XodusDatabase.wrap(Project::class.java, it.entity)).apply { workflow = this@Workflow }
        }.filter { it.project!!.canAccess() }


}
