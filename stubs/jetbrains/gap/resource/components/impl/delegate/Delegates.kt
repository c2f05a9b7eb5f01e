// Stand-in for the host: resources of a single value and of a read-only sequence held by an entity property.
package jetbrains.gap.resource.components.impl.delegate

import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.ElementResource
import jetbrains.gap.resource.components.impl.SequenceResource
import jetbrains.gap.resource.components.impl.idOf
import kotlin.reflect.KProperty1

class SingleValueResourceFactory<T, V> : ReadOnlyResourceFactory<T, V> {
    override fun getSubResourceForEntity(parent: T, property: KProperty1<T, V>, filter: ((T, Any?) -> Boolean)?): Any? =
        property.get(parent)?.let { SingleValueWithSubResources(it) }
}

class SingleValueWithSubResources<T>(value: T) : ElementResource<T>(value), Resource<T>

open class ReadOnlySequenceWithSubResources<T, E>(val parent: T, val property: KProperty1<T, Iterable<E>>) : SequenceResource() {
    override fun assertAccess() {
        if ((parent as? Entity)?.canAccess() == false) throw ForbiddenException()
    }

    override fun elements(query: String?): Sequence<Any?> = property.get(parent).asSequence()

    /** The element whose id is [id]. */
    override fun getElementById(id: String): Any =
        property.get(parent).firstOrNull { idOf(it) == id }?.let { getElementResource(it) } ?: throw NotFoundException("No element $id")

    open fun getElementResource(element: E): Any = ElementResource(element)
}
