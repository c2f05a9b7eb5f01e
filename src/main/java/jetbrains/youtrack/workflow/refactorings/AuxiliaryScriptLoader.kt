/*
 * Script loader rooted at "predefinedWorkflows" that supplies no packages, so it loads nothing in
 * bulk. The clone-to-draft listener uses its processScript to load a single script file into an
 * existing package.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.scripts.loader.PackageDistribution
import jetbrains.youtrack.scripts.loader.ScriptSource
import jetbrains.youtrack.scripts.loader.ScriptsLoader
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage

object AuxiliaryScriptLoader : ScriptsLoader("predefinedWorkflows") {
    override fun getPackages(): Iterable<PackageDistribution> {
        return emptyList()
    }

    override fun processScript(scriptSource: ScriptSource, pkg: XdScriptPackage, existingScript: XdScript?) {
        super.processScript(scriptSource, pkg, existingScript)
    }
}
