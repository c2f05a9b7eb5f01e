// Stand-in for the host: the REST entity of a script package and the checks of package names.
package jetbrains.youtrack.scripts.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.scripts.persistent.packageAccessMessage
import kotlinx.dnq.toXd
import javax.ws.rs.BadRequestException
import kotlin.reflect.KProperty1

open class ScriptPackage : DatabaseEntity() {
    @get:JsonIgnore
    override val xdEntity: XdScriptPackage get() = entity.toXd()

    val name: String get() = xdEntity.name
    val title: String? get() = xdEntity.title

    override fun canAccess() = canAccess(Operation.READ)

    /** Asks the PackageAccessController beans for the current user. */
    fun canAccess(operation: Operation) = packageAccessMessage(xdEntity, operation) == null

    override fun canUpdateProperty(property: KProperty1<*, *>) = canAccess(Operation.UPDATE)

    companion object {
        /** Names under `@jetbrains/` are kept for the packages shipped with the host. */
        fun assertNameForUserWorkflow(name: String) {
            if (name.startsWith("@jetbrains/")) throw BadRequestException("Workflow name $name is reserved")
        }
    }
}

private val moduleName = Regex("(@[a-zA-Z0-9~-][a-zA-Z0-9._~-]*/)?[a-zA-Z0-9~-][a-zA-Z0-9._~-]*")

/** A package name must be a valid module name (optionally scoped: `@scope/name`). */
fun assertValidModuleName(name: String) {
    if (!moduleName.matches(name)) throw BadRequestException("Invalid workflow name: $name")
}
