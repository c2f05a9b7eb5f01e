// Stand-in for the host: workflow packages imported from and zipped to archives, and their use in projects.
package jetbrains.youtrack.scripts.persistent

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.currentUser
import jetbrains.youtrack.scripts.model.ScriptingObject
import jetbrains.youtrack.scripts.model.beans
import jetbrains.youtrack.scripts.model.loadedScriptingObjectsLocal
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.xdQuery
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import java.io.File

/** Asked whether a user may do an operation on a package: null allows, a message refuses. */
interface PackageAccessController {
    fun getAccessMessage(pkg: XdScriptPackage, user: XdUser, operation: Operation): String?
}

/** The first refusal of the access controllers for the current user, or null. */
fun packageAccessMessage(pkg: XdScriptPackage, operation: Operation): String? {
    val user = currentUser ?: return null
    return beans(PackageAccessController::class.java).firstNotNullOfOrNull { it.getAccessMessage(pkg, user, operation) }
}

/**
 * Creates or updates package [name] from [zip]: one script per `.js` entry (named after the entry's file name),
 * the title from `package.json`; scripts the zip lacks are deleted. Every script is then (re)loaded, and a script
 * that fails to load fails the import. A [predefined] package skips the access check; otherwise the
 * PackageAccessController beans may refuse the current user (a SecurityException).
 */
fun updatePackageFromZip(name: String, zip: ZipFile, predefined: Boolean): XdScriptPackage = transactional {
    val pkg = XdScriptPackage.find(name) ?: XdScriptPackage.new {
        this.name = name
        language = XdPackageLanguage.JS
    }
    if (!predefined) packageAccessMessage(pkg, Operation.UPDATE)?.let { throw SecurityException(it) }
    pkg.updated = System.currentTimeMillis()
    pkg.updatedBy = currentUser
    val sources = zip.entries.toList().filter { !it.isDirectory }.associate {
        it.name.substringAfterLast('/') to zip.getInputStream(it).use { s -> s.readBytes().toString(Charsets.UTF_8) }
    }
    sources["package.json"]?.let { pkg.title = ObjectMapper().readTree(it).path("title").textValue() ?: pkg.title }
    val scripts = sources.filterKeys { it.endsWith(".js") }.mapKeys { it.key.removeSuffix(".js") }
    pkg.rules.asSequence().filter { it.name !in scripts }.toList().forEach { it.delete() }
    scripts.forEach { (scriptName, content) -> putScript(pkg, scriptName, content, false) }
    loadedScriptingObjectsLocal.load(pkg.rules.asSequence().toList())
    pkg
}

/** Creates or updates script [name] of [pkg] with [content]; loads it if [load]. */
fun putScript(pkg: XdScriptPackage, name: String, content: String, load: Boolean): XdScript = transactional {
    val script = pkg.rules.asSequence().firstOrNull { it.name == name } ?: XdScript.new {
        this.name = name
        workflow = pkg
    }
    script.content = content
    script.updated = System.currentTimeMillis()
    if (load) loadedScriptingObjectsLocal.load(script)
    script
}

/** Writes [pkg] as a zip that imports back: `package.json` and one `.js` entry per script. */
fun zipPackageToFile(pkg: XdScriptPackage, file: File) = ZipArchiveOutputStream(file).use { zip ->
    fun put(entry: String, text: String) {
        zip.putArchiveEntry(ZipArchiveEntry(entry))
        zip.write(text.toByteArray())
        zip.closeArchiveEntry()
    }
    put("package.json", ObjectMapper().writeValueAsString(mapOf("name" to pkg.name, "title" to (pkg.title ?: pkg.name))))
    pkg.rules.asSequence().forEach { put("${it.name}.js", it.content ?: "") }
}

val XdScript.scriptingObject: ScriptingObject? get() = loadedScriptingObjectsLocal[this]

val XdScript.usages: Iterable<XdScriptUsage>
    get() = XdScriptUsage.all().asSequence().filter { it.script == this }.toList()

/** Projects where the script is attached and enabled. */
val XdScript.attachedActiveProjects: Collection<XdProject>
    get() = usages.filter { it.enabled }.map { it.project }.toSet()

fun getScriptUsages(project: XdProject): Iterable<XdScriptUsage> =
    XdScriptUsage.all().asSequence().filter { it.project == project }.toList()

/** Attaches (enabled) the script to the project, unless it already is. */
fun attach(script: XdScript, project: XdProject): XdScriptUsage =
    script.usages.firstOrNull { it.project == project } ?: XdScriptUsage.new(script, project, enabled = true)

fun XdScriptPackage.attach(project: XdProject) = rules.asSequence().toList().map { attach(it, project) }

val XdScriptPackage.projects: Iterable<XdProject>
    get() = rules.asSequence().flatMap { it.usages }.map { it.project }.distinct().toList()

fun XdScriptPackage.getProjects(): XdQuery<XdProject> = xdQuery { projects.asSequence() }
