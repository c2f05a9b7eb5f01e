// Stand-in for the host: REST entities backed by stored entities.
package jetbrains.youtrack.gaprest.db

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.JsonNode
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Json
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd
import kotlin.reflect.*
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaType

abstract class DatabaseEntity : jetbrains.gap.resource.Entity() {
    /** The stored entity behind this one (null for a body that names none). */
    @get:JsonIgnore
    @set:JsonIgnore
    var boundEntity: Entity? = null

    @get:JsonIgnore
    val entity: Entity get() = boundEntity ?: throw NotFoundException("No ${javaClass.simpleName} with this id")

    @get:JsonIgnore
    open val xdEntity: XdEntity get() = entity.toXd()

    open val id: String get() = entity.id.toString()

    open fun canUpdate(): Boolean = canAccess()

    open fun canUpdateProperty(property: KProperty1<*, *>): Boolean = canUpdate()

    /** Sets each writable property that [that]'s JSON body carries. */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        that.json?.let { applyJson(it) }
    }

    @Suppress("UNCHECKED_CAST")
    fun applyJson(node: JsonNode) {
        for ((name, value) in node.fields()) {
            val p = this::class.memberProperties.firstOrNull { it.name == name && it.visibility == KVisibility.PUBLIC }
            if (p !is KMutableProperty1<*, *> || p.setter.visibility != KVisibility.PUBLIC) continue
            if (!canUpdateProperty(p)) throw ForbiddenException("Cannot update $name")
            (p as KMutableProperty1<Any, Any?>).set(this, Json.mapper.treeToValue(value, Json.mapper.constructType(p.returnType.javaType)))
        }
    }

    override fun equals(other: Any?) =
        this === other || other is DatabaseEntity && other.javaClass == javaClass && boundEntity != null && other.boundEntity == boundEntity

    override fun hashCode() = boundEntity?.hashCode() ?: System.identityHashCode(this)
}

/** The children of [source] in its link [name], each wrapped by [wrapTarget]. */
abstract class ChildDatabaseEntities<S, T>(val source: S, val name: String, val oppositeName: String, val type: Class<out T>) :
    AbstractCollection<T>() {
    abstract fun wrapTarget(type: Class<out T>, entity: Entity): T

    private val items get() = linkedEntities(source as DatabaseEntity, name).map { wrapTarget(type, it) }
    override val size get() = items.size
    override fun iterator() = items.iterator()
}

/** The entities [name] of [parent]'s Xd entity gives (a query or collection), else those of its link [name]. */
@Suppress("UNCHECKED_CAST")
fun linkedEntities(parent: DatabaseEntity, name: String): List<Entity> {
    val xd = parent.xdEntity
    val p = xd::class.memberProperties.firstOrNull { it.name == name } as KProperty1<Any, Any?>? ?: return parent.entity.getLinks(name).toList()
    return when (val v = p.get(xd)) {
        is XdQuery<*> -> v.items().map { (it as XdEntity).entity }.toList()
        is Iterable<*> -> v.map { (it as XdEntity).entity }
        else -> emptyList()
    }
}

object XodusDatabase {
    fun <T : DatabaseEntity> wrap(clazz: Class<T>, entity: Entity): T =
        clazz.getDeclaredConstructor().newInstance().also { it.boundEntity = entity }
}
