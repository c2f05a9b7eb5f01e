/*
 * Translates a workflow's current identifier into the names it is known by in the old and new
 * naming schemes. A fixed table maps each new kebab-case identifier to an old name. Both whole
 * workflows and single rules are covered, the rules as "workflow/rule". `getFullOldName` looks the
 * identifier up in that table and adds a package prefix. `getFullNewName` builds its result from
 * the identifier alone, without the table.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.workflow.WorkflowNamesConverter

/**
 * Open, so subclasses can override the lookups; the class keeps no state apart from the immutable
 * table.
 */
open class WorkflowNamesConverterImpl : WorkflowNamesConverter {
  /**
   * Keys are new identifiers: a bare workflow name such as "kanban", or "workflow/rule" such as
   * "kanban/allow-moving-ready-to-pull-only". Values are old names: usually a camelCase workflow
   * name, followed for rules by a slash and a readable rule title. Some old workflow names differ
   * from the new key, for example "profanity-blocker" maps to "spamBlacklist". The table is not
   * one-to-one. Both "forgotten-attachment/attach-file-comment" and
   * "forgotten-attachment/attach-file-description" map to "forgottenAttachment/Attachment
   * reminder", so a reverse lookup cannot tell them apart.
   */
  val namesMapping: Map<String, String> = mapOf(
          "assignee-visibility-group" to "assigneeVisibilityGroup",
          "assignee-visibility-group/assignee-not-in-group" to "assigneeVisibilityGroup/Warn if assignee isn't included into the visibility group",
          "auto-raise-priority" to "autoRaisePriority",
          "auto-raise-priority/from-critical-to-show-stopper-in-12-days" to "autoRaisePriority/Auto-raise priority from Critical to Show-Stopper if not resolved in 12 days",
          "auto-raise-priority/from-major-to-critical-in-10-days" to "autoRaisePriority/Auto-raise priority from Major to Critical if not resolved in 10 days",
          "auto-raise-priority/from-normal-to-major-in-7-days" to "autoRaisePriority/Auto-raise priority from Normal to Major if not resolved in 7 days",
          "clear-fix-versions" to "clearFixVersion",
          "clear-fix-versions/clear-fix-versions" to "clearFixVersion/Clear Fix versins on state becomes Can't reproduce, Duplicate, Won't Fix, Incomplete, Obsolete,",
          "comments" to "comments",
          "comments/no-comments-for-verified" to "comments/No Comments for Verified Issues",
          "default-description" to "defaultDescription",
          "default-description/default-description" to "defaultDescription/Description template for external users",
          "dependencies" to "dependencies",
          "dependencies/fix-with-unresolved-links" to "dependencies/Do not allow fix issue with unresolved dependencies",
          "resolved-votes" to "doNotVoteForResolvedIssue",
          "resolved-votes/no-votes-for-resolved" to "doNotVoteForResolvedIssue/jetbrains-youtrack-doNotVoteForResolvedIssue",
          "due-date" to "dueDate",
          "due-date/notify-assignee-on-overdue" to "dueDate/Notify assignee about overdue issues",
          "due-date/require-due-date" to "dueDate/Don't allow to submit issue without Due date set",
          "duplicates" to "duplicates",
          "duplicates/reopen-issue-when-last-duplicate-removed" to "duplicates/Reopen issue if no more 'duplicates' links found",
          "duplicates/set-to-duplicate-when-have-duplicates-link" to "duplicates/When have duplicate link set issue state to Duplicate",
          "duplicates/raise-priority-when-duplicate-added" to "duplicates/When is duplicated link added set try to raise priority",
          "duplicates/issue-in-duplicate-state-must-have-duplicates-link" to "duplicates/When issue becomes duplicate it must have duplicate link",
          "duplicates/flatten-duplicates-structure" to "duplicates/Don't allow duplicates to form a tree structure with height greater than one",
          "forgotten-attachment" to "forgottenAttachment",
          "forgotten-attachment/attach-file-comment" to "forgottenAttachment/Attachment reminder",
          "forgotten-attachment/attach-file-description" to "forgottenAttachment/Attachment reminder",
          "issue-properties-combinations" to "issuePropertiesCombinations",
          "issue-properties-combinations/denied-combinations" to "issuePropertiesCombinations/deniedCombinations",
          "kanban" to "kanban",
          "kanban/allow-moving-ready-to-pull-only" to "kanban/Allow moving Ready to Pull tasks only",
          "notify-when-dependency-resolved" to "notifyDependant",
          "notify-when-dependency-resolved/notify-when-dependency-resolved" to "notifyDependant/Notify assignee of dependant issue when required issue is resolved",
          "notify-multiple-unregistered-users" to "notifyMultipleUnregisteredUsers",
          "notify-multiple-unregistered-users/collect-emails-from-reported-issue" to "notifyMultipleUnregisteredUsers/Collect related emails on issue creation",
          "notify-multiple-unregistered-users/notify-all-unregistered-users" to "notifyMultipleUnregisteredUsers/Send notifications to all unregistered users",
          "notify-reporter-to-approve-fix" to "notifyReporterToApproveFix",
          "notify-reporter-to-approve-fix/notify-reporter-to-approve-fix" to "notifyReporterToApproveFix/Send specific notification to reporter to approve fix",
          "notify-reporter-to-approve-fix/state-lifecycle-with-verification-by-reporter" to "notifyReporterToApproveFix/State lifecycle with verification by reporter",
          "one-vote-comment" to "oneVoteComment",
          "one-vote-comment/vote-for-issue" to "oneVoteComment/Vote for an issue if added comment contains '+1'",
          "pomodoro-timer" to "pomodoroTimer-v2",
          "pomodoro-timer/dont-change-reason-manually" to "pomodoroTimer-v2/Don't change reason manually",
          "pomodoro-timer/pomodoro-countdown" to "pomodoroTimer-v2/Pomodoro countdown",
          "pomodoro-timer/pomodoro-states" to "pomodoroTimer-v2/Pomodoro states",
          "profanity-blocker" to "spamBlacklist",
          "profanity-blocker/profanity-blocker" to "spamBlacklist/Prevent to sumbit description|comment if it contains stop word",
          "referred-issues" to "referredIssues",
          "referred-issues/add-refers-link-to-mentioned-issues" to "referredIssues/Add 'refers to' link if issue ids mentioned in comment|description",
          "replace-links" to "replaceLinks",
          "replace-links/replace-links" to "replaceLinks/Replace existing link with adding link if both have similar ends",
          "scrum" to "scrum",
          "scrum/assign-on-move" to "scrum/Assign on move",
          "scrum/fix-parent-on-subtasks-resolve" to "scrum/Fix parent task when all subtasks are resolved",
          "scrum/no-ideal-days-for-epics" to "scrum/Epics can not have ideal days",
          "scrum/no-story-points-for-tasks" to "scrum/Tasks can not have story points",
          "scrum/open-parent-on-subtask-open" to "scrum/Open parent task on any subtask open",
          "set-fix-versions" to "setFixVersions",
          "set-fix-versions/assert-fix-versions" to "setFixVersions/Set Fix Versions",
          "standalone-work-timer" to "standaloneWorkTimer",
          "standalone-work-timer/start-timer" to "standaloneWorkTimer/Start timer: switch to 'Start'",
          "standalone-work-timer/stop-timer" to "standaloneWorkTimer/Stop timer: switch to 'Stop'",
          "subsystem-assignee" to "subsystemAssignee",
          "subsystem-assignee/set-assignee" to "subsystemAssignee/Set subsystem owner as assignee for unassigned issues",
          "subtask-inherit-assignee" to "subtaskInheritAssignee",
          "subtask-inherit-assignee/inherit-assignee" to "subtaskInheritAssignee/Inherit parent Assignee to subtasks",
          "subtask-inherit-assignee/update-assignee" to "subtaskInheritAssignee/Update subtasks Assignee on parent Assignee changing",
          "subtask-inherit-fix-versions" to "subtaskInheritFixVersions",
          "subtask-inherit-fix-versions/inherit-fix-versions" to "subtaskInheritFixVersions/Subtask Inherit Fix Versions",
          "subtask-inherit-fix-versions/update-fix-versions" to "subtaskInheritFixVersions/Set added parent 'Fix versions' to unresolved subtasks",
          "subtask-inherit-subsystem" to "subtaskInheritSubsystem",
          "subtask-inherit-subsystem/inherit-subsystem" to "subtaskInheritSubsystem/Inherit parent subsystem into subtasks",
          "subtask-inherit-subsystem/update-subsystem" to "subtaskInheritSubsystem/Update subtasks Subsystem on parent Subsystem changing",
          "subtasks" to "subtasks",
          "subtasks/fix-parent-on-subtasks-resolve" to "subtasks/Fix parent task when all subtasks are resolved",
          "subtasks/open-parent-on-subtask-open" to "subtasks/Open parent task on any subtask open",
          "task-assignee" to "taskAssignee",
          "task-assignee/task-assignee" to "taskAssignee/Set logged in user as Assignee when task State becomes 'In Progress'",
          "time-management" to "timeManagement",
          "time-management/time-management" to "timeManagement/Time Management",
          "untag-on-reopen" to "untagOnReopen",
          "untag-on-reopen/untag-on-reopen" to "untagOnReopen/Untag issue on change State from resolved to unresolved",
          "update-fix-build" to "updateFixBuild",
          "update-fix-build/clear-on-unresolve" to "updateFixBuild/Clear Fixed in build on issue unresolve",
          "update-fix-build/copy-from-duplicated-issue" to "updateFixBuild/Copy Fixed in build from duplicated issue",
          "update-fix-build/set-to-duplicate" to "updateFixBuild/Copy Fixed in build to duplicate issues when it is set",
          "watcher-by-votes" to "watcherByVotes",
          "watcher-by-votes/add-project-leader" to "watcherByVotes/Add project leader as watcher depending on number of votes",
          "wont-fix-build" to "wontFixBuild",
          "wont-fix-build/set-build-to-never" to "wontFixBuild/Set 'Never' fixed in build for 'Won't fix' state",
          "work-timer" to "workTimer",
          "work-timer/start-timer" to "workTimer/Start timer",
          "work-timer/stop-timer" to "workTimer/Stop timer"
  )

  /**
   * Despite the parameter's name, this takes a new identifier and returns null when the table has
   * no entry for it. Otherwise the old name gets the "jetbrains-youtrack-" prefix. For example,
   * "due-date" becomes "jetbrains-youtrack-dueDate". A rule key keeps its title after the slash:
   * "kanban/allow-moving-ready-to-pull-only" becomes "jetbrains-youtrack-kanban/Allow moving Ready
   * to Pull tasks only". For "resolved-votes/no-votes-for-resolved" the stored value already
   * contains the prefix after its slash, so the result carries it twice:
   * "jetbrains-youtrack-doNotVoteForResolvedIssue/jetbrains-youtrack-doNotVoteForResolvedIssue".
   */
  override fun getFullOldName(newName: String) = namesMapping[newName]?.let { "jetbrains-youtrack-$it" }

  override fun getFullNewName(newName: String) = "@jetbrains/youtrack-workflow-$newName"
}
