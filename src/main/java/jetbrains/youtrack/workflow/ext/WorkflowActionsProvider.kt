/*
 * Builds the workflow issue actions for a set of projects. It collects the applicable action rules
 * attached to each project, drops duplicates, and wraps each rule in a WorkflowIssueAction.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.plugin.action.IssueAction
import jetbrains.youtrack.api.plugin.action.IssueActionsProvider
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.LoadedScriptingObjectsLocal
import jetbrains.youtrack.workflow.persistence.getAttachedApplicableActionRules

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped
@Service
class WorkflowActionsProvider : IssueActionsProvider {

    @Autowired
    private lateinit var loadedScriptingObjectsLocal: LoadedScriptingObjectsLocal

    override fun getActions(projects: Iterable<XdProject>): Iterable<IssueAction> {
        // distinct keeps the first occurrence, so a rule attached to two projects yields one
        // action, placed where the first project lists it.
        return projects.flatMap { it.getAttachedApplicableActionRules() }.distinct().map { WorkflowIssueAction(it) }
    }

}
