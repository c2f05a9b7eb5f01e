// Stand-in for the host: JAX-RS resources of a root entity collection and of an entity's children.
package jetbrains.youtrack.gaprest.db.resource

import javax.ws.rs.NotFoundException
import jetbrains.gap.resource.components.impl.SequenceResource
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import kotlin.reflect.KMutableProperty1

abstract class ChildEntitySequenceResourceFactory<P, T>(val targetType: Class<T>) {
    abstract fun getSubResourceForEntity(parent: P, property: KMutableProperty1<P, Collection<T>>, meta: MetaData<P, Collection<T>>): Any
}

open class XodusChildEntitySequenceResource<P, T>(
    parent: P, property: KMutableProperty1<P, Collection<T>>, val meta: MetaData<P, Collection<T>>, val targetType: Class<T>
) : ReadOnlySequenceWithSubResources<P, T>(parent, property)

/** `GET` lists the entities (`?query=` goes to [filterAll]); `{id}` is an element found by id or name. */
open class XodusRootEntitySequenceResource(
    val storeProvider: Any, val typeMapping: SimpleTypeMapping<*>, val securityFilter: (jetbrains.gap.resource.Entity) -> Boolean
) : SequenceResource() {
    open fun assertUpdateAccess() {}

    override fun elements(query: String?): Sequence<Any?> = filterAll(query).filter(securityFilter)

    open fun getAll(): Sequence<DatabaseEntity> = typeMapping.all().map { typeMapping.wrap(it) }

    open fun filterAll(query: String?): Sequence<DatabaseEntity> = getAll()

    override fun getElementById(id: String): Any =
        getAll().firstOrNull { securityFilter(it) && (it.id == id || it.entity.getProperty("name") == id) }?.let { getElementResource(it) }
            ?: throw elementNotFound(id)

    open fun getElementResource(element: DatabaseEntity): Any = RootSequenceElementResource(element, this)

    open fun elementNotFound(id: String): Throwable = NotFoundException("No entity with id or name $id")
}
