// Stand-in for the host: entity wrappers and entity types over the in-memory store.
package kotlinx.dnq

import jetbrains.exodus.database.MemStore
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.xdQuery
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty1

interface StoreContainer

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val isNew: Boolean get() = (entity as TransientEntity).isNew
    val isRemoved: Boolean get() = (entity as TransientEntity).isRemoved

    open fun delete() = entity.delete()

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}[${entity.id}]"
}

/**
 * An entity type: the companion object of an Xd class (the class is found as the companion's
 * enclosing class and built through its (Entity) constructor). `all()` includes the entities of
 * registered subtypes.
 */
abstract class XdEntityType<T : XdEntity>(val entityType: String, val storeContainer: StoreContainer = LegacyStoreContainer) {
    val entityClass: Class<*> = javaClass.enclosingClass ?: javaClass
    private val constructor by lazy { entityClass.getConstructor(Entity::class.java) }

    init {
        types[entityType] = this
    }

    open val compositeIndices: List<List<KProperty1<T, *>>> get() = emptyList()

    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T = constructor.newInstance(entity) as T

    fun all(): XdQuery<T> = xdQuery {
        types.values.filter { entityClass.isAssignableFrom(it.entityClass) }.asSequence()
            .flatMap { MemStore.entities(it.entityType) }.map { it.toXd<T>() }
    }

    /** A new entity of this type, without initialisation. */
    fun create(): T = wrap(MemStore.newEntity(entityType))

    companion object {
        private val types = ConcurrentHashMap<String, XdEntityType<*>>()
        fun byName(entityType: String): XdEntityType<*>? = types[entityType]
    }
}

abstract class XdNaturalEntityType<T : XdEntity>(entityType: String, storeContainer: StoreContainer = LegacyStoreContainer) :
    XdEntityType<T>(entityType, storeContainer) {

    fun new(init: T.() -> Unit): T = create().apply {
        init()
        afterNew()
    }

    /** Runs after the init block of `new`. */
    protected open fun T.afterNew() {}
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T =
    (XdEntityType.byName(type) ?: throw IllegalStateException("Unknown entity type $type")).wrap(this) as T
