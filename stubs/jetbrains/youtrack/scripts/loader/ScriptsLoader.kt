// Stand-in for the host: loading scripts shipped as resources into packages.
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.scripts.persistent.putScript
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Source
import org.graalvm.polyglot.Value
import java.io.FileNotFoundException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

interface ScriptSource {
    val name: String
    fun read(): String
}

class ScriptFile(override val name: String, val url: URL?) : ScriptSource {
    override fun read() = url?.readText() ?: throw FileNotFoundException("Script $name has no resource")
}

class PackageDistribution(val name: String, val scripts: List<ScriptSource>)

/** Loads the distributions found under the resource folder [root]. */
abstract class ScriptsLoader(val root: String) {
    abstract fun getPackages(): Iterable<PackageDistribution>

    /** Stores the script into [pkg] (replacing [existingScript] or the one of that name) and loads it. */
    open fun processScript(scriptSource: ScriptSource, pkg: XdScriptPackage, existingScript: XdScript? = null) {
        putScript(pkg, existingScript?.name ?: scriptSource.name, scriptSource.read(), true)
    }
}

private val auxSources = ConcurrentHashMap<String, Source>()

/** Evaluates the classpath resource [path] (of the module whose sources are at [root]) in this context. */
fun Context.evalAuxScriptSource(root: String, path: String): Value = eval(auxSources.getOrPut(path) {
    val url = ScriptsLoader::class.java.classLoader.getResource(path) ?: throw FileNotFoundException("$root/$path")
    Source.newBuilder("js", url).build()
})
