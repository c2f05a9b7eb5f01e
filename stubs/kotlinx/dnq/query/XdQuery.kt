// Stand-in for the host: queries, evaluated in memory each time they are read.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

interface XdQuery<out T> {
    fun items(): Sequence<T>
}

fun <T> xdQuery(items: () -> Sequence<T>): XdQuery<T> = object : XdQuery<T> {
    override fun items() = items()
}

/** The targets of a multiple link. */
class XdMutableQuery<T : XdEntity>(val entity: Entity, val linkName: String) : XdQuery<T> {
    override fun items() = entity.getLinks(linkName).toList().asSequence().map { it.toXd<T>() }
    fun add(value: T) = entity.addLink(linkName, value.entity)
    fun remove(value: T) = entity.deleteLink(linkName, value.entity)
    fun clear() = entity.getLinks(linkName).toList().forEach { entity.deleteLink(linkName, it) }
}

class XdSearchingNode(val test: (Any?) -> Boolean)

/** The receiver of `filter { }` clauses: they run once per entity with the entity as `it`. */
object FilteringContext {
    /**
     * Each comparison is decided for one entity as the clause runs, so any Kotlin expression works
     * in a clause, whereas kotlinx.dnq turns the clause into a store query and evaluates it in the
     * store.
     */
    infix fun <V> V?.eq(value: V?) = (this == value).let { r -> XdSearchingNode { r } }
    infix fun <V> V?.ne(value: V?) = (this != value).let { r -> XdSearchingNode { r } }
    infix fun XdSearchingNode.and(other: XdSearchingNode) = XdSearchingNode { test(it) && other.test(it) }
    infix fun XdSearchingNode.or(other: XdSearchingNode) = XdSearchingNode { test(it) || other.test(it) }
}

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode) = all().filter(clause)
fun <T> XdQuery<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> =
    xdQuery { items().filter { FilteringContext.clause(it).test(it) } }

fun <T : XdEntity> XdEntityType<T>.query(node: XdSearchingNode) = all().query(node)
fun <T> XdQuery<T>.query(node: XdSearchingNode): XdQuery<T> = xdQuery { items().filter(node.test) }

@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T?) = XdSearchingNode { get(it as R) == value }
@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, T> KProperty1<R, T>.ne(value: T?) = XdSearchingNode { get(it as R) != value }
infix fun XdSearchingNode.and(other: XdSearchingNode) = XdSearchingNode { test(it) && other.test(it) }

fun <T> XdQuery<T>.asSequence() = items()
fun <T> XdQuery<T>.toList() = items().toList()
fun <T> XdQuery<T>.toSet() = items().toSet()
fun <T> XdQuery<T>.first() = items().first()
fun <T> XdQuery<T>.firstOrNull() = items().firstOrNull()
fun <T> XdQuery<T>.firstOrNull(node: XdSearchingNode) = query(node).firstOrNull()
fun <T> XdQuery<T>.size() = items().count()
operator fun <T> XdQuery<T>.contains(entity: @UnsafeVariance T) = entity in items()
val XdQuery<*>.isEmpty get() = items().none()
val XdQuery<*>.isNotEmpty get() = items().any()

fun <T, V : Comparable<V>> XdQuery<T>.sortedBy(property: KProperty1<T, V?>, asc: Boolean = true): XdQuery<T> =
    xdQuery { items().sortedWith(if (asc) compareBy { property.get(it) } else compareByDescending { property.get(it) }) }
