/*
 * When a project is cloned, attaches each script used by the source project to the target project.
 * It declares cloned custom fields as its prerequisite.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.ProjectCloneHandler
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.getScriptUsages
import org.springframework.stereotype.Component

@Component
class WorkflowProjectCloneHandler : ProjectCloneHandler {
    override val prerequisites: ProjectCloneHandler.Prerequisites
        get() = ProjectCloneHandler.Prerequisites.CLONED_CUSTOM_FIELDS

    override fun clone(source: XdProject, target: XdProject) {
        getScriptUsages(source).forEach { scriptUsageFrom ->
            val scriptUsageTo = attach(scriptUsageFrom.script, target)
            // The enabled flag is copied explicitly rather than left at whatever attach sets, so
            // disabled workflows stay disabled in the clone.
            scriptUsageTo.enabled = scriptUsageFrom.enabled
        }
    }
}
