package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Entity

/**
 * A workflow's use in one project.
 */
class WorkflowUsage(val project: Project? = null) : Entity() {
    var workflow: Workflow? = null

    override fun canAccess() = project?.canAccess() == true
}
