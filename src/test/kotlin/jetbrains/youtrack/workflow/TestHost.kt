package jetbrains.youtrack.workflow

import java.net.HttpURLConnection
import java.net.URL
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import org.apache.commons.compress.archivers.zip.ZipFile
import jetbrains.youtrack.host.Host
import jetbrains.youtrack.host.startHost
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField

/** One example host for the whole test run, started on a free port. */
object TestHost {
    val host: Host by lazy { startHost(0).also { h -> Runtime.getRuntime().addShutdownHook(Thread { h.stop() }) } }

    /** Sends a request to the host's REST API; answers the status and the body. */
    fun http(method: String, path: String, body: String? = null, type: String = "application/json", accept: String = "application/json"): Pair<Int, String> {
        val c = URL(host.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Accept", accept)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to (stream?.readBytes()?.decodeToString() ?: "")
    }
}

/** A zip of (entry name, text) files. */
fun zip(vararg files: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { b ->
    ZipOutputStream(b).use { z -> files.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
}.toByteArray()

/** Creates or updates package [name] from [zip] in-process, as the REST import does (with the host started). */
fun importPackage(name: String, zip: ByteArray, predefined: Boolean = false): XdScriptPackage {
    TestHost.host
    val f = File.createTempFile("pkg", ".zip").apply { writeBytes(zip); deleteOnExit() }
    return transactional { ZipFile(f).use { XdScriptPackage.update(name, it, predefined) } }
}

/** A project with bundle fields (field name to its values); prototypes are shared by name. */
fun projectWithFields(name: String, key: String, vararg fields: Pair<String, List<String>>): jetbrains.youtrack.core.persistent.issue.XdProject {
    TestHost.host
    val p = jetbrains.youtrack.host.createProject(name, key)
    transactional {
        for ((f, values) in fields) {
            val proto = XdCustomFieldPrototype.findByName(f) ?: XdCustomFieldPrototype.new { this.name = f; valueType = "enum" }
            val b = XdBundle.new { this.name = "$key-$f" }.apply { values.forEach { createElement(it) } }
            XdBundleProjectCustomField.new { prototype = proto; project = p; bundle = b }
        }
    }
    return p
}

/** The value [value] of bundle field [field] in the project. */
fun jetbrains.youtrack.core.persistent.issue.XdProject.value(field: String, value: String) =
    (XdProjectCustomField.findProjectCustomField(field, this) as XdBundleProjectCustomField).bundle.getChildren().items().first { it.name == value }
