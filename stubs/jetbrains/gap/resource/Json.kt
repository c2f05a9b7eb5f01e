// Stand-in for the host: how REST entities are written to JSON and read back from JSON bodies.
package jetbrains.gap.resource

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.*
import com.fasterxml.jackson.databind.introspect.*
import com.fasterxml.jackson.databind.module.*
import com.fasterxml.jackson.databind.ser.*
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import javax.ws.rs.BadRequestException
import jetbrains.exodus.entitystore.EntityId
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.transientEntityStore
import org.springframework.cglib.proxy.Enhancer
import org.springframework.cglib.proxy.MethodInterceptor

object Json {
    val mapper: ObjectMapper = ObjectMapper().apply {
        disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        disable(DeserializationFeature.WRAP_EXCEPTIONS)
        setAnnotationIntrospector(KotlinNames)
        registerModule(SimpleModule().apply {
            setSerializerModifier(object : BeanSerializerModifier() {
                @Suppress("UNCHECKED_CAST")
                override fun modifySerializer(config: SerializationConfig, desc: BeanDescription, s: JsonSerializer<*>) =
                    if (DelegateProvider::class.java.isAssignableFrom(desc.beanClass)) CycleCut(s as JsonSerializer<Any>) else s
            })
            setDeserializers(object : SimpleDeserializers() {
                override fun findBeanDeserializer(type: JavaType, config: DeserializationConfig, desc: BeanDescription) =
                    if (DelegateProvider::class.java.isAssignableFrom(type.rawClass)) EntityReader(type.rawClass) else null
            })
        })
    }

    /** The entity with this id string, if any. */
    fun entity(id: String?) = id?.let { EntityId.fromString(it) }?.let { transientEntityStore.getEntity(it) }

    /**
     * [cls] read from [node]: its open getters answer what the body carries (a runtime subclass).
     * A DatabaseEntity is bound to [bindTo], else to the entity of the body's `id`.
     */
    fun <T> read(node: JsonNode, cls: Class<T>, bindTo: jetbrains.exodus.entitystore.Entity? = null): T {
        if (cls.isInterface) throw BadRequestException("Cannot read ${cls.simpleName}")
        @Suppress("UNCHECKED_CAST")
        val o = if (Modifier.isFinal(cls.modifiers)) cls.getDeclaredConstructor().newInstance() else Enhancer().run {
            setSuperclass(cls)
            setCallback(MethodInterceptor { obj, m, args, proxy ->
                val name = propertyName(m)
                if (args.isEmpty() && name != null && node.has(name)) mapper.treeToValue(node[name], mapper.constructType(m.genericReturnType))
                else proxy.invokeSuper(obj, args)
            })
            create() as T
        }
        (o as? DelegateProvider<*>)?.json = node
        (o as? DatabaseEntity)?.boundEntity = bindTo ?: entity(node["id"]?.asText())
        return o
    }

    private fun propertyName(m: Method) = when {
        m.name.startsWith("get") && m.name.length > 3 -> m.name[3].lowercase() + m.name.substring(4)
        m.name.startsWith("is") && m.name.length > 2 && m.name[2].isUpperCase() -> m.name
        else -> null
    }

    /** Kotlin's `isX` properties keep their name in JSON. */
    private object KotlinNames : JacksonAnnotationIntrospector() {
        override fun findNameForSerialization(a: Annotated): PropertyName? = super.findNameForSerialization(a)
            ?: (a as? AnnotatedMethod)?.takeIf {
                it.parameterCount == 0 && propertyName(it.annotated)?.startsWith("is") == true &&
                    it.declaringClass.isAnnotationPresent(Metadata::class.java)
            }?.let { PropertyName(it.name) }
    }

    private class EntityReader(private val cls: Class<*>) : JsonDeserializer<Any>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Any = read(ctxt.readTree(p), cls)
    }

    /** Writes an entity met again inside itself (e.g. a package's rule's package) as its id only. */
    private class CycleCut(private val s: JsonSerializer<Any>) : JsonSerializer<Any>(), ResolvableSerializer, ContextualSerializer {
        override fun resolve(provider: SerializerProvider) {
            (s as? ResolvableSerializer)?.resolve(provider)
        }

        @Suppress("UNCHECKED_CAST")
        override fun createContextual(prov: SerializerProvider, property: BeanProperty?): JsonSerializer<*> =
            CycleCut(((s as? ContextualSerializer)?.createContextual(prov, property) ?: s) as JsonSerializer<Any>)

        override fun serialize(value: Any, gen: JsonGenerator, provider: SerializerProvider) {
            @Suppress("UNCHECKED_CAST")
            val open = provider.getAttribute(CycleCut::class.java) as MutableMap<Any, Unit>?
                ?: IdentityHashMap<Any, Unit>().also { provider.setAttribute(CycleCut::class.java, it) }
            val key = (value as? DatabaseEntity)?.boundEntity ?: value
            if (key in open) {
                gen.writeStartObject()
                (value as? DatabaseEntity)?.let { gen.writeStringField("id", it.id) }
                gen.writeEndObject()
                return
            }
            open[key] = Unit
            try {
                s.serialize(value, gen, provider)
            } finally {
                open.remove(key)
            }
        }
    }
}
