// Stand-in for the host: REST entities, resources and access checks of the REST framework.
package jetbrains.gap.resource

import javax.ws.rs.ForbiddenException
import jetbrains.gap.resource.metadata.DelegateProvider
import kotlin.reflect.KProperty1

/** A REST entity: what Jackson writes of its public properties. */
abstract class Entity : DelegateProvider<Entity>() {
    open fun canAccess(): Boolean = true

    companion object {
        val clazz: Class<*> = Entity::class.java
    }
}

/** A JAX-RS resource (marker). */
interface Resource<T>

interface Secured {
    fun canAccess(): Boolean

    /** 403 unless [canAccess]. */
    fun assertAccess() {
        if (!canAccess()) throw ForbiddenException()
    }
}

/** Calls [apply] with [that] when its JSON body carries [property]. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity> applyCollection(that: Entity, property: KProperty1<T, Collection<*>>, apply: (T) -> Unit) {
    if (that.provides(property)) apply(that as T)
}

/** The root collections' filter: an entity is listed when it can be accessed. */
val defaultSecurityFilter: (Entity) -> Boolean = { it.canAccess() }
