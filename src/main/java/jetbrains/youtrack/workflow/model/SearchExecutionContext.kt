package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.AbstractObjectAwareContext

/**
 * Bound while a rule's search function runs for one project.
 */
class SearchExecutionContext(rule: Rule, val project: XdProject) : AbstractObjectAwareContext(rule)
