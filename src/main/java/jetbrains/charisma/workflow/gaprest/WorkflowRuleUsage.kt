/*
 * Exposes one project's use of a workflow script as a REST entity backed by an XdScriptUsage
 * record. Project, rule, applicability and validation problems are all read live from that record
 * and from the loaded scripting objects. On update, problems sent by the client are matched by id
 * against freshly computed ones and their permitted fixes applied, and then the parameter
 * collection is saved. Access follows the project's update permission.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.Project
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_collection
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.scripts.model.loadedScriptingObjectsLocal
import jetbrains.youtrack.scripts.persistent.XdEntityScriptParameter
import jetbrains.youtrack.scripts.persistent.XdScriptUsage

class WorkflowRuleUsage: DatabaseEntity() {
    override val xdEntity: XdScriptUsage by entityDelegate()
    /**
     * The id is the script entity's id, not the usage record's own, so a usage is addressed by the
     * rule it applies.
     */
    override val id: String get() = xdEntity.script.entityId.toString()
    val project: Project by readOnlyDelegate { XodusDatabase.wrap(Project::class.java, xdEntity.project.entity) }.resource(SingleValueResourceFactory())
    var rule: WorkflowRule? by directed(WorkflowRule::class.java).by("script")

    /**
     * Recomputed on every read; true when the loaded scripting objects report the script as not
     * applicable to this project.
     */
    val isBroken: Boolean get() = !loadedScriptingObjectsLocal.isApplicable(xdEntity.project, xdEntity.script)

    val problems: Iterable<RuleProblem> get() = loadedScriptingObjectsLocal.getValidationProblems(xdEntity.project, xdEntity.script).map { RuleProblem().defineProblem(it) }

    var parameters: Collection<WorkflowRuleParameter> by child_collection(WorkflowRuleParameter::class.java, "scriptUsage") { source: WorkflowRuleUsage, name: String, oppositeName: String, type: Class<out WorkflowRuleParameter> ->
        object : ChildDatabaseEntities<WorkflowRuleUsage, WorkflowRuleParameter>(source, name, oppositeName, type) {
            override fun wrapTarget(type: Class<out WorkflowRuleParameter>, entity: Entity): WorkflowRuleParameter {
                if (entity.type == XdEntityScriptParameter.entityType) {
                    return XodusDatabase.wrap(EntityWorkflowRuleParameter::class.java, entity)
                }
                // Any child of another entity type fails the wrap with IllegalStateException
                // rather than being skipped.
                throw IllegalStateException("Only EntityWorkflowRuleParameters are supported")
            }
        }
    }

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        // Applies the quick fixes of the problems sent by the client
        if (that is WorkflowRuleUsage && that.provides(WorkflowRuleUsage::problems)) {
            // Only ids are taken from the client; the problems actually fixed come from the
            // server's current list, so an id matching no current problem is ignored.
            val problemsForFixes = that.problems.map(RuleProblem::id).toSet()
            problems.filter { it.id in problemsForFixes }.map(RuleProblem::problem).forEach {
                // A matched problem with no underlying problem object, or one that can no longer
                // be fixed, fails the request, though fixes for problems earlier in this loop may
                // already have run.
                if (it == null || !it.canBeFixed) {
                    throw LocalizedBadRequestException("RuleProblem.this_problem_is_out_of_date")
                }
                it.permittedFixes.forEach { it.apply() }
            }
        }

        // Parameters are saved only after all requested fixes have been applied.
        applyCollection(that, WorkflowRuleUsage::parameters) {
            it.parameters.map { save(it) }
        }
    }

    override fun canAccess() = project.canUpdate()
}
