/*
 * Renames the profanity workflow package and its title, then renames its rule. If the package is
 * missing, nothing changes. If the rule is missing, only the package is renamed. In every case the
 * refactoring is marked applied.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage

class RefactoringRenameProfanity : XdRefactoring() {
    override fun apply() {
        val xsp = XdScriptPackage.find("@jetbrains/youtrack-workflow-profanity-blacklist")

        if (xsp != null) {
            xsp.name = "@jetbrains/youtrack-workflow-profanity-blocker"
            xsp.title = "Profanity Blocker"
            // Takes the first rule whose name matches exactly; any other rules keep their names.
            val script = xsp.rules.asIterable().firstOrNull { it.name == "profanity-blacklist" }

            if (script != null) {
                script.name = "profanity-blocker"
            }
        }

        markApplied()
    }
}
