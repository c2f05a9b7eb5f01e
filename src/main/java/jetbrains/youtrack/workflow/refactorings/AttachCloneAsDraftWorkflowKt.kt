/*
 * Declares private file-level constants naming the clone-issue workflow package and its
 * clone-to-draft rule.
 */
@file:JvmName("AttachCloneAsDraftWorkflowKt")

package jetbrains.youtrack.workflow.refactorings

private const val PKG_NAME = "@jetbrains/youtrack-workflow-clone-issue"
private const val RULE_NAME = "clone-to-draft"
