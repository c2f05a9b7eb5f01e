/*
 * Serves a workflow's rules as a child resource in which a single element can be looked up by rule
 * name, with the inherited lookup as the fallback.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.scripts.persistent.XdScript
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlin.reflect.KMutableProperty1

object WorkflowRulesResourceFactory : ChildEntitySequenceResourceFactory<Workflow, WorkflowRule>(WorkflowRule::class.java) {
    override fun getSubResourceForEntity(parent: Workflow, property: KMutableProperty1<Workflow, Collection<WorkflowRule>>, meta: MetaData<Workflow, Collection<WorkflowRule>>): Any =
            object : XodusChildEntitySequenceResource<Workflow, WorkflowRule>(parent, property, meta, WorkflowRulesResourceFactory.targetType) {
                // The id is first matched against script names among this workflow's rules, so a
                // name match wins over the inherited id lookup, which runs only when no rule has
                // that name.
                override fun getElementById(id: String): Any =
                    parent.xdEntity.rules.firstOrNull(XdScript::name eq id)?.let {
                        getElementResource(XodusDatabase.wrap(WorkflowRule::class.java, it.entity))
                    } ?: super.getElementById(id)
            }
}
