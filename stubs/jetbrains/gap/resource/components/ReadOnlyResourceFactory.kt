// Stand-in for the host: factories of the sub-resources of read-only entity properties.
package jetbrains.gap.resource.components

import kotlin.reflect.KProperty1

interface ReadOnlyResourceFactory<T, V> {
    fun getSubResourceForEntity(parent: T, property: KProperty1<T, V>, filter: ((T, Any?) -> Boolean)?): Any?
}
