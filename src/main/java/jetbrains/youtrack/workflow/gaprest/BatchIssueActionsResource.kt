/*
 * REST endpoints under "actions" take a batch of issue references and resolve each through
 * findSecuredOrNull, dropping those that yield null. "all" lists the actions for the issues'
 * projects, "applicable" lists those applicable to the issues themselves, and "apply/{action}"
 * runs one applicable action on every issue. Listed actions are sorted by name.
 */
package jetbrains.youtrack.workflow.gaprest

import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.charisma.main.findSecuredOrNull
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueAction
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.api.plugin.issueActionsProviders
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.RestInternal

@Path("actions")
@RestInternal
@Produces(MediaType.APPLICATION_JSON)
class BatchIssueActionsResource: Resource<Entity> {

    @POST
    @Path("all")
    fun getEligibleActions(issues: List<Issue>): List<IssueAction> {
        // There is one entry per resolved issue, so a project repeats when several issues share
        // it.
        val projects = getProjects(issues)
        return issueActionsProviders
                .getAllActions(projects)
                .map { IssueAction(it) }.sortedBy { it.name }
    }

    @POST
    @Path("applicable")
    fun getApplicableActions(issues: List<Issue>): List<IssueAction> {
        val entities = getEntities(issues)

        return issueActionsProviders
                .getApplicableActions(entities)
                .map { IssueAction(it) }.sortedBy { it.name }
    }

    @POST
    @Path("apply/{action}")
    fun applyAction(@PathParam("action") action: String, issues: List<Issue>): IssueAction {
        val entities = getEntities(issues)

        // The name must match exactly among actions applicable to the whole batch, so a name
        // returned only by "all" fails with 404.
        val issueAction = issueActionsProviders
                .getApplicableActions(entities)
                .firstOrNull { it.name == action }

        issueAction ?: run {
            throw NotFoundException("No applicable action found under the name '$action'")
        }

        // The action runs once per resolved issue, in request order.
        entities.forEach { issueAction.execute(it) }

        return IssueAction(issueAction)
    }


    private fun getEntities(issues: List<Issue>): List<XdIssue> {
        // An empty or fully unresolved batch yields an empty list.
        return issues.mapNotNull { it.findSecuredOrNull()?.xdEntity }
    }

    private fun getProjects(issues: List<Issue>): List<XdProject> {
        return issues.mapNotNull { it.findSecuredOrNull()?.project?.xdEntity }
    }

}
