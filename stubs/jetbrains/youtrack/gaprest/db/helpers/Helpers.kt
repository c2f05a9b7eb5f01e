// Stand-in for the host: delegates of REST entity properties over the links of the stored entity.
package jetbrains.youtrack.gaprest.db.helpers

import javax.ws.rs.BadRequestException
import jetbrains.gap.resource.Json
import jetbrains.gap.resource.metadata.*
import jetbrains.youtrack.gaprest.db.*
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.*

private fun readOnly(property: KProperty<*>): Nothing = throw BadRequestException("${property.name} cannot be set")

@Suppress("UNCHECKED_CAST")
private fun <T> wrap(type: Class<*>, e: jetbrains.exodus.entitystore.Entity) = XodusDatabase.wrap(type as Class<DatabaseEntity>, e) as T

/** The entities whose [opposite] is this one, as the same-named property of this one's Xd entity gives them. */
fun <S, T> child_many(opposite: KProperty1<T, S?>) = ChildManyDelegate<S, T>(opposite)

class ChildManyDelegate<S, T>(private val opposite: KProperty1<T, S?>) : ReadWriteProperty<S, Collection<T>>, SubResourceDelegate {
    private var factory: ChildEntitySequenceResourceFactory<S, T>? = null

    fun resource(factory: ChildEntitySequenceResourceFactory<S, T>) = apply { this.factory = factory }

    override fun getValue(thisRef: S, property: KProperty<*>): Collection<T> {
        jsonOf(thisRef, property)?.let { return readJson(it, property) }
        val type = (opposite.parameters[0].type.classifier as KClass<*>).java
        return linkedEntities(thisRef as DatabaseEntity, property.name).map { wrap(type, it) }
    }

    override fun setValue(thisRef: S, property: KProperty<*>, value: Collection<T>) = readOnly(property)

    @Suppress("UNCHECKED_CAST")
    override fun subResource(thisRef: Any, property: KProperty1<Any, *>) = factory?.let {
        val p = property as KMutableProperty1<S, Collection<T>>
        it.getSubResourceForEntity(thisRef as S, p, MetaData(p))
    }
}

/** The entity in this one's link [by] (default: the property name). */
fun <T> directed(type: Class<T>) = DirectedDelegate(type)

class DirectedDelegate<T>(private val type: Class<T>) : ReadWriteProperty<Any?, T?> {
    private var link: String? = null

    fun by(name: String) = apply { link = name }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        jsonOf(thisRef, property)?.let { return readJson(it, property) }
        return (thisRef as DatabaseEntity).entity.getLink(link ?: property.name)?.let { wrap(type, it) }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) =
        (thisRef as DatabaseEntity).entity.setLink(link ?: property.name, (value as DatabaseEntity?)?.entity)
}

/** A collection [create] makes per entity (e.g. attach/detach); setting it adds and removes the difference. */
fun <S, T : DatabaseEntity> directed_collection(create: (S) -> MutableCollection<T>) = DirectedCollectionDelegate(create)

class DirectedCollectionDelegate<S, T : DatabaseEntity>(private val create: (S) -> MutableCollection<T>) : ReadWriteProperty<S, Collection<T>> {
    private var filter: (S, Any?) -> Boolean = { _, _ -> true }

    /** Only elements passing [filter] are shown, added or removed. */
    fun filter(filter: (S, Any?) -> Boolean) = apply { this.filter = filter }

    override fun getValue(thisRef: S, property: KProperty<*>): Collection<T> =
        jsonOf(thisRef, property)?.let { readJson(it, property) } ?: create(thisRef).filter { filter(thisRef, it) }

    override fun setValue(thisRef: S, property: KProperty<*>, value: Collection<T>) {
        val c = create(thisRef)
        val wanted = value.map { it.entity }.toSet()
        c.filter { filter(thisRef, it) && it.entity !in wanted }.forEach { c.remove(it) }
        val present = c.map { it.entity }.toSet()
        value.filter { it.entity !in present && filter(thisRef, it) }.forEach { c.add(it) }
    }
}

/** The children [factory] gives; in a JSON body, those listed (by id), each with its part of the body. */
fun <S, T> child_collection(
    type: Class<T>, oppositeName: String, factory: (S, String, String, Class<out T>) -> ChildDatabaseEntities<S, T>
): ReadWriteProperty<S, Collection<T>> = object : ReadWriteProperty<S, Collection<T>> {
    override fun getValue(thisRef: S, property: KProperty<*>): Collection<T> {
        val children = factory(thisRef, property.name, oppositeName, type)
        val node = jsonOf(thisRef, property) ?: return children
        return node.map {
            val e = Json.entity(it["id"]?.asText()) ?: throw BadRequestException("No ${property.name} with id ${it["id"]}")
            children.wrapTarget(type, e).also { c -> (c as? DatabaseEntity)?.json = it }
        }
    }

    override fun setValue(thisRef: S, property: KProperty<*>, value: Collection<T>) = readOnly(property)
}
