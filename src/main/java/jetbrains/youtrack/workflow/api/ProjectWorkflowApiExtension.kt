/*
 * Workflow-facing accessors on `XdProject` for notification email, name, custom field lookup, team
 * and archive state. Each method either reads a project property directly or delegates to a
 * service or a static finder: the notification provider, `ringTeamApi` or `XdProjectCustomField`.
 * The methods keep no state of their own and do not depend on one another, so they can be called
 * in any order. The email and field lookups turn certain failures or null input into a null result
 * rather than an exception.
 */
package jetbrains.youtrack.workflow.api

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.notifications.getNotificationProvider
import jetbrains.youtrack.workflow.persistent.ringTeamApi

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The email address that is used to send notifications for the project.\n" +
        "If a 'From' address is not set for the project, the default 'From' address for the YouTrack server is returned.\n" +
        "@example\n" +
        "if (issue.becomesReported) {\n" +
        "  var lastRelatedEmails = issue.fields['Last message related emails'];\n" +
        "  if (lastRelatedEmails) {\n" +
        "    lastRelatedEmails.split(' ').forEach(function (email) {\n" +
        "      if (email && email.equalsIgnoreCase(issue.project.notificationEmail)) {\n" +
        "        var allRelatedEmails = issue.fields['All related emails'];\n" +
        "        if (!allRelatedEmails) {\n" +
        "          issue.fields['All related emails'] = email;\n" +
        "        } else if (!(allRelatedEmails.split(' ').has(email))) {\n" +
        "          issue.fields['All related emails'] = allRelatedEmails + ' ' + email;\n" +
        "        }\n" +
        "      }\n" +
        "    });\n" +
        "    issue.fields['Last message related emails'] = null;\n" +
        "  }\n" +
        "}")
fun XdProject.getNotificationEmail(): String? {
    // Only `IllegalArgumentException` from the provider is turned into null; any other exception
    // thrown by `getFromEmailFor` propagates to the calling script.
    return try {
        getNotificationProvider().getFromEmailFor(this)
    } catch (e: IllegalArgumentException) {
        null
    }
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The name of the project.")
fun XdProject.getName(): String {
    return this.name
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Returns the custom field in the project with the specified name.")
@ApiDocReturns("The custom field with the specified name.")
fun XdProject.findFieldByName(
        @ApiDoc("The name of the custom field.") name: String?): XdProjectCustomField? {
    // A null name returns null without searching; otherwise the lookup is scoped to this project
    // by passing `this` along with the name.
    return XdProjectCustomField.findProjectCustomField(name ?: return null, this)
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("A UserGroup object that contains the users and members of groups who are assigned to the project team.")
@ApiSince("2017.4.38235")
fun XdProject.getTeam(): XdUserGroup? {
    // The team is fetched from `ringTeamApi` on each call rather than read from a project
    // property.
    return ringTeamApi.getProjectTeam(this)
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("If the project is currently archived, this property is `true`.")
fun XdProject.isArchived(): Boolean {
    return this.archived
}
