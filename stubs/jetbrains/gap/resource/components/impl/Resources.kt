// Stand-in for the host: the JAX-RS resources of an entity (GET, POST update, DELETE, sub-resources) and of a sequence of them.
package jetbrains.gap.resource.components.impl

import com.fasterxml.jackson.databind.JsonNode
import javax.ws.rs.*
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Json
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.SubResourceDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.*
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/** Marks element resources whose sub-resources come from the entity's property delegates. */
interface DelegateBasedSubResourceGetter<T>

open class ElementResource<T>(val element: T) {
    open fun assertRead() {
        if ((element as? Entity)?.canAccess() == false) throw ForbiddenException()
    }

    open fun assertUpdate() {
        assertRead()
        if ((element as? DatabaseEntity)?.canUpdate() == false) throw ForbiddenException()
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun read(): Any? {
        assertRead()
        return element
    }

    /** Updates the entity from the JSON body (`updateFrom`) and answers it. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Suppress("UNCHECKED_CAST")
    fun update(body: JsonNode?): Any? {
        assertUpdate()
        val e = element as? DelegateProvider<Any?> ?: throw BadRequestException("Read-only")
        e.updateFrom(Json.read(body ?: Json.mapper.createObjectNode(), e.javaClass, (e as? DatabaseEntity)?.boundEntity))
        return element
    }

    @DELETE
    fun delete() {
        assertUpdate()
        (element as? DatabaseEntity ?: throw BadRequestException("Read-only")).xdEntity.delete()
    }

    @Path("{property}")
    fun property(@PathParam("property") name: String): Any {
        assertRead()
        return subResource(element ?: throw NotFoundException(), name)
    }
}

/** The sub-resource of a JSON property: its delegate's, else a sequence or element resource for its value. */
@Suppress("UNCHECKED_CAST")
fun subResource(e: Any, name: String): Any {
    val visible = Json.mapper.serializationConfig.introspect(Json.mapper.constructType(e.javaClass)).findProperties()
    val p = e::class.memberProperties.firstOrNull { it.name == name && visible.any { v -> v.name == name } } as KProperty1<Any, Any?>?
        ?: throw NotFoundException("No property $name")
    p.isAccessible = true
    (p.getDelegate(e) as? SubResourceDelegate)?.subResource(e, p)?.let { return it }
    val v = p.get(e) ?: throw NotFoundException("$name is empty")
    return if (v is Iterable<*>) ReadOnlySequenceWithSubResources(e, p as KProperty1<Any, Iterable<Any?>>) else SingleValueWithSubResources(v)
}

/** The id of a REST entity: `id`/`getId()`. */
fun idOf(e: Any?): String? = e?.javaClass?.methods?.firstOrNull { it.name == "getId" && it.parameterCount == 0 }?.invoke(e)?.toString()

abstract class SequenceResource {
    open fun assertAccess() {}

    protected abstract fun elements(query: String?): Sequence<Any?>

    abstract fun getElementById(id: String): Any

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(@QueryParam("query") query: String?): List<Any?> {
        assertAccess()
        return elements(query).toList()
    }

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any {
        assertAccess()
        return getElementById(id)
    }
}
