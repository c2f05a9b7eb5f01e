/*
 * Builds the ctx object a rule's script function receives, as a proxy over a map. The map starts
 * with the issue and the current user, then each requirement of the context adds entries: for
 * issue requirements, every field with a ctx key becomes either a link type wrapper with outward
 * and inward names or a project custom field wrapper carrying its declared values as members; the
 * requirement's own keys then map to entities looked up by type and login, id or name.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.currentUser
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import jetbrains.youtrack.scripts.wrappers.toJs
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyObject

/**
 * What a rule's function sees of the world (ctx.js asks for it): the issue, the current user and
 * one entry per requirement key, looked up when the function is called.
 */
object SideEffect {

    @JvmStatic
    @PluginSandbox
    fun ctx(context: EventContext): ProxyObject {
        val project = context.project
        val ctx = hashMapOf<String, Any?>("issue" to context.issue, "currentUser" to toJs(currentUser))
        for (type in context.requirements) {
            if (type.name == XdIssue.entityType) for (f in type.fields) {
                val key = f.ctxKey ?: continue
                val t = f.type
                ctx[key] = if (t?.name == XdIssueLinkPrototype.entityType) {
                    // a link type: its directions are its members outward and inward
                    wrap(find(t.name!!, f.name)) { w -> t.fields.forEachIndexed { i, d -> w.put(if (i == 0) "outward" else "inward", d.name) } }
                } else {
                    val field = f.name?.let { XdProjectCustomField.findProjectCustomField(it, project) }
                    // Each ctx key of the field's type is paired with the value at the same
                    // position; bundle fields resolve it among their bundle items by name, user
                    // fields through their bundle, others by type lookup.
                    wrap(field) { w -> t?.ctxKeys?.zip(t.values)?.forEach { (k, v) -> w.put(k, toJs(valueOf(field!!, t.name, v))) } }
                }
            }
            // Done for every requirement type, issue or not, with keys and values again paired by
            // position.
            type.ctxKeys.zip(type.values).forEach { (k, v) -> ctx[k] = toJs(find(type.name!!, v)) }
        }
        return ProxyObject.fromMap(ctx)
    }

    /**
     * Members are added only when toJs yields a PersistentEntityWrapper; any other result is
     * returned unchanged.
     */
    private fun wrap(entity: XdEntity?, members: (PersistentEntityWrapper) -> Unit) =
        toJs(entity).also { if (it is PersistentEntityWrapper) members(it) }

    private fun PersistentEntityWrapper.put(key: String, value: Any?) = putMember(key, Value.asValue(value))

    private fun valueOf(field: XdProjectCustomField, type: String?, value: String): XdEntity? = when (field) {
        is XdBundleProjectCustomField -> field.bundle.getChildren().items().firstOrNull { it.name == value }
        is XdUserProjectCustomField -> field.bundle.findElement(value)
        else -> type?.let { find(it, value) }
    }

    /**
     * The entity of the type named by its login (users), id (issues) or name.
     */
    private fun find(type: String, value: String?): XdEntity? = XdEntityType.byName(type)?.all()?.items()?.firstOrNull {
        // Scans the entities of the type in order and takes the first match.
        when (it) {
            is XdUser -> it.login == value
            is XdIssue -> it.idReadable == value
            else -> it.entity.getProperty("name") == value
        }
    }
}
