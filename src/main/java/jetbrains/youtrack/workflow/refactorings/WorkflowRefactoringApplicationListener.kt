/*
 * Application state listener that attaches the clone-to-draft rule to projects. It acts only after
 * AttachCloneAsDraftWorkflow sets enabled and the state becomes RUNNING. Inside one transaction,
 * running as the workflow user, it finds the clone-issue package. It then finds the rule there, or
 * loads it from the classpath. Finally it adds an enabled usage for each project that uses the
 * "clone" rule but lacks clone-to-draft.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateListener
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.scripts.loader.ScriptFile
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.scripts.persistent.XdScriptUsage
import jetbrains.youtrack.scripts.persistent.usages
import jetbrains.youtrack.workflow.persistent.XdWorkflowUser

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
@LocalScoped
class WorkflowRefactoringApplicationListener : ApplicationStateListener {
    /**
     * Starts false, so the listener does nothing unless the refactoring has turned it on.
     */
    var enabled = false

    override fun changed(newState: ApplicationState) {
        if (!enabled || newState != ApplicationState.RUNNING) return

        transactional {
            val workflowUser = XdWorkflowUser.get()

            try {
                // The finally block clears this temporary principal even when the work below
                // throws.
                principalManager.setTemporaryServerPrincipal(workflowUser.entity)

                val xsp: XdScriptPackage? = XdScriptPackage.find("@jetbrains/youtrack-workflow-clone-issue")
                if (xsp != null) {
                    val scripts = XdScript.filter { it.workflow eq xsp }.toList()

                    val cloneScript = scripts.firstOrNull { it.name == "clone" }
                    val cloneToDraftScript = findOrLoadRule(xsp)

                    if (cloneScript != null && cloneToDraftScript != null) {
                        // Projects that already have clone-to-draft are skipped. For example, if
                        // clone is used in A, B and C and clone-to-draft in B, new usages are
                        // created for A and C.
                        getProjects(cloneScript).minus(getProjects(cloneToDraftScript)).forEach { project ->
                            XdScriptUsage.new(cloneToDraftScript, project, enabled = true)
                        }
                    }
                }

                flush()
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
        }
    }

    /**
     * Loads the rule only when no script has this full name, then looks it up again. Returns null
     * if loading did not create it.
     */
    private fun findOrLoadRule(pkg: XdScriptPackage): XdScript? {
        val fullName = "@jetbrains/youtrack-workflow-clone-issue/clone-to-draft"

        var script = XdScript.findByFullName(fullName)
        if (script == null) {
            val scriptResource = javaClass.classLoader.getResource("predefinedWorkflows/clone/clone-to-draft.js")
            val scriptFile = ScriptFile("clone-to-draft", scriptResource)
            AuxiliaryScriptLoader.processScript(scriptFile, pkg)
            script = XdScript.findByFullName(fullName)
        }

        return script
    }

    /**
     * Returns one project per usage of the script, in usage order.
     */
    private fun getProjects(script: XdScript): List<XdProject> {
        return script.usages.map { it.project }
    }
}
