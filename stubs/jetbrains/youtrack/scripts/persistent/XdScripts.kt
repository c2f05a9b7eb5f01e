// Stand-in for the host: workflow scripts, packages, their use in projects and script parameters.
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.*
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.xdQuery
import org.apache.commons.compress.archivers.zip.ZipFile
import java.io.File

/** A script (its JavaScript source in the blob `content`) of a package; deleted with its package. */
class XdScript(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var workflow: XdScriptPackage by xdLink1(XdScriptPackage, onDelete = OnDeletePolicy.CASCADE)
    var updated by xdLongProp()
    var content by xdBlobStringProp()
    /** "<package name>/<script name>" */
    val fullName get() = "${workflow.name}/$name"

    companion object : XdNaturalEntityType<XdScript>("Script") {
        fun findByFullName(fullName: String) = all().items().firstOrNull { it.fullName == fullName }
    }
}

enum class XdPackageLanguage {
    JS, VISUAL;

    companion object {
        fun fromString(language: String) = entries.firstOrNull { it.name.equals(language, ignoreCase = true) }
    }
}

class XdScriptPackage(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var title by xdStringProp()
    var language by xdProp(XdPackageLanguage.JS)
    var autoAttach by xdBooleanProp()
    var updated by xdLongProp()
    var updatedBy by xdLink0(XdUser)
    val rules: XdQuery<XdScript> get() = XdScript.filter { it.workflow eq this@XdScriptPackage }

    /** Writes the package as a zip (see zipPackageToFile). */
    fun zipToFile(file: File) = zipPackageToFile(this, file)

    companion object : XdNaturalEntityType<XdScriptPackage>("ScriptPackage") {
        fun find(name: String) = all().items().firstOrNull { it.name == name }

        /** Creates or updates the package from a zip (see updatePackageFromZip). */
        fun update(name: String, zip: ZipFile, predefined: Boolean) = updatePackageFromZip(name, zip, predefined)
    }
}

/** A script attached to a project; deleted with either. */
class XdScriptUsage(entity: Entity) : XdEntity(entity) {
    var script: XdScript by xdLink1(XdScript, onDelete = OnDeletePolicy.CASCADE)
    var project: XdProject by xdLink1(XdProject, onDelete = OnDeletePolicy.CASCADE)
    var enabled by xdBooleanProp()
    val parameters by xdLink0_N(XdEntityScriptParameter)

    companion object : XdNaturalEntityType<XdScriptUsage>("ScriptUsage") {
        fun new(script: XdScript, project: XdProject, enabled: Boolean = true) = new {
            this.script = script
            this.project = project
            this.enabled = enabled
        }

        /** Scripts with at least one enabled usage. */
        val allAttachedScripts: XdQuery<XdScript> get() = xdQuery { all().items().filter { it.enabled }.map { it.script }.distinct() }
    }
}

/** A rule parameter of a script usage whose value is an entity (raw link "value"). */
class XdEntityScriptParameter(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var scriptUsage by xdLink0(XdScriptUsage, onDelete = OnDeletePolicy.CASCADE)
    var value: XdEntity?
        get() = entity.getLink("value")?.toXd()
        set(v) = entity.setLink("value", v?.entity)

    companion object : XdNaturalEntityType<XdEntityScriptParameter>("EntityScriptParameter")
}
