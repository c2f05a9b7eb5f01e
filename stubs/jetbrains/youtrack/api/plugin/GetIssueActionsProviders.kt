// Stand-in for the host: the call form of issueActionsProviders.
package jetbrains.youtrack.api.plugin

fun getIssueActionsProviders(): IssueActionsProviders = issueActionsProviders
