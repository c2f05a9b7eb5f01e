// Stand-in for the host: what scripts see of entities (GraalJS proxy objects over the store's entities).
package jetbrains.youtrack.scripts.wrappers

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.workflow.exceptions.UnknownFieldException
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.AbstractObjectAwareContext
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.model.beans
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.wrappers.impl.SimplePropertyValueResolver
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.graalvm.polyglot.proxy.ProxyObject
import org.springframework.core.io.support.PathMatchingResourcePatternResolver
import org.springframework.core.type.classreading.CachingMetadataReaderFactory
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

private object NoMatch

private object ScriptIterableWrapperFactory : IterableWrapperFactory

/** Static `@ApiMethod` functions of the classpath (extension functions: the receiver is the first parameter), by name. */
private val apiFunctions: Map<String, List<Method>> by lazy {
    val readers = CachingMetadataReaderFactory()
    PathMatchingResourcePatternResolver().getResources("classpath*:jetbrains/**/*Kt.class").flatMap { r ->
        runCatching { Class.forName(readers.getMetadataReader(r).classMetadata.className, false, ApiMethod::class.java.classLoader) }
            .getOrNull()?.declaredMethods?.filter {
                Modifier.isStatic(it.modifiers) && it.parameterCount > 0 && it.isAnnotationPresent(ApiMethod::class.java)
            } ?: emptyList()
    }.groupBy { it.name }
}

/** A host value as scripts see it: entities become wrappers, queries and collections of entities sequences. */
fun toJs(v: Any?): Any? = when (v) {
    is Entity -> if (v.type == XdIssue.entityType) IssueWrapper(scriptingContextHolder.current, v) else PersistentEntityWrapper(v)
    is XdEntity -> toJs(v.entity)
    is XdQuery<*> -> EntitySequence(null, null, v.asSequence().map { (it as XdEntity).entity }.toList(), false)
    is Iterable<*> -> if (v.all { it is XdEntity || it is Entity }) EntitySequence(null, null, v.map { entityOf(it) }, false) else v
    else -> v
}

private fun entityOf(v: Any?): Entity = (v as? XdEntity)?.entity ?: v as Entity

/** A script value as an argument of host type [type]; [NoMatch] when it is none. */
private fun fromJs(v: Value, type: Class<*>): Any? {
    if (v.isNull) return null
    if (type == Value::class.java) return v
    val target = type.kotlin.javaObjectType
    if (v.isProxyObject) {
        val x = when (val p = v.asProxyObject<ProxyObject>()) {
            is PersistentEntityWrapper -> if (Entity::class.java.isAssignableFrom(target)) p.entity else p.xd
            is EntitySequence -> p.items.map { it.toXd<XdEntity>() }
            else -> p
        }
        return if (target.isInstance(x)) x else NoMatch
    }
    return runCatching { v.`as`(target) }.getOrDefault(NoMatch)
}

private fun entityArg(v: Value): Entity = (fromJs(v, Entity::class.java) as? Entity) ?: throw IllegalArgumentException("Not an entity: $v")

/** `new entities.Issue(reporter, project, summary)`: a new draft issue of [reporter]. */
fun newIssue(reporter: Value, project: Value, summary: String?): Any? = toJs(XdIssue.new {
    this.project = entityArg(project).toXd()
    this.summary = summary
    isDraft = true
    this.reporter = entityArg(reporter).toXd()
    draftOwner = this.reporter
})

/** Calls the first of [methods] whose parameters take [args]; a static one gets [receiver] as its first argument. */
private fun call(receiver: Any, methods: List<Method>, args: Array<out Value>): Any? {
    for (m in methods) {
        val static = Modifier.isStatic(m.modifiers)
        val params = m.parameterTypes.drop(if (static) 1 else 0)
        if (params.size != args.size) continue
        val converted = args.mapIndexed { i, a -> fromJs(a, params[i]) }
        if (converted.any { it === NoMatch }) continue
        return toJs(if (static) m.run(null, receiver, *converted.toTypedArray()) else m.run(receiver, *converted.toTypedArray()))
    }
    throw IllegalArgumentException("No function ${methods.first().name} takes these arguments")
}

private fun Method.run(target: Any?, vararg args: Any?): Any? = try {
    invoke(target, *args)
} catch (e: InvocationTargetException) {
    throw e.targetException
}

private fun fn(block: (Array<out Value>) -> Any?) = ProxyExecutable { toJs(block(it)) }

/**
 * An entity for scripts. A member is, in this order: a member a script set, a property through the
 * SpecificPropertyValueResolverFactory beans, a property of the entity's class (getter), an API function or
 * method of its class, a stored property or link. Setting a member goes through the resolver beans, then a setter.
 */
open class PersistentEntityWrapper(override val entity: Entity) : EntityWrapper, ProxyObject {
    private val extra = ConcurrentHashMap<String, Any>()

    val xd: XdEntity get() = entity.toXd()

    protected open val project: XdProject? get() = null

    private fun resolver(name: String): PropertyValueResolver? =
        beans(SpecificPropertyValueResolverFactory::class.java).firstOrNull { it.typeName == entity.type && it.propertyName == name }
            ?.create(ScriptIterableWrapperFactory, project, EntityMetaData(entity.type), name)

    private fun accessor(prefix: String, name: String, params: Int): Method? {
        val cap = name.replaceFirstChar { it.uppercase() }
        val names = if (prefix == "get") setOfNotNull("get$cap", "is$cap", name.takeIf { it.startsWith("is") }) else setOf("set$cap")
        return names.firstNotNullOfOrNull { n -> apiFunctions[n]?.firstOrNull { it.parameterCount == params + 1 && it.parameterTypes[0].isInstance(xd) } }
            ?: xd.javaClass.methods.firstOrNull { it.name in names && it.parameterCount == params && !Modifier.isStatic(it.modifiers) }
    }

    /** Calls accessor [m] on this entity (an API function gets it as its first argument). */
    private fun on(m: Method, vararg args: Any?) = if (Modifier.isStatic(m.modifiers)) m.run(null, xd, *args) else m.run(xd, *args)

    /** The plain value of property [fieldName] (entities, lists of entities or values). */
    open fun get(fieldName: String): Any? {
        resolver(fieldName)?.let { return if (it.has(entity)) it.get(entity) else null }
        accessor("get", fieldName, 0)?.let { return on(it) }
        return SimplePropertyValueResolver(null, fieldName, entity.type).get(entity)
    }

    override fun getMember(key: String): Any? {
        extra[key]?.let { return it }
        val methods = (apiFunctions[key].orEmpty().filter { it.parameterTypes[0].isInstance(xd) } +
                xd.javaClass.methods.filter { it.name == key && !Modifier.isStatic(it.modifiers) })
        if (resolver(key) == null && accessor("get", key, 0) == null && methods.isNotEmpty()) {
            return ProxyExecutable { call(xd, methods, it) }
        }
        return when (val v = get(key)) {
            is XdMutableQuery<*> -> sequence(v.entity, SimplePropertyValueResolver(null, v.linkName, entity.type), v.asSequence().map { it.entity }.toList())
            else -> toJs(v)
        }
    }

    override fun putMember(key: String, value: Value) {
        val r = resolver(key)
        val setter = accessor("set", key, 1)
        when {
            r != null -> r.set(entity, fromJs(value, Any::class.java))
            setter != null -> on(setter, fromJs(value, setter.parameterTypes.last()).also {
                if (it === NoMatch) throw IllegalArgumentException("Cannot set $key to $value")
            })
            value.isNull -> extra.remove(key)
            else -> extra[key] = when {
                value.isProxyObject -> value.asProxyObject()
                value.isHostObject -> value.asHostObject()
                value.hasMembers() || value.canExecute() -> value
                else -> value.`as`(Any::class.java)
            }
        }
    }

    override fun hasMember(key: String) = true

    override fun getMemberKeys(): Any = (entity.getPropertyNames() + entity.getLinkNames() + extra.keys).distinct().toTypedArray()

    override fun equals(other: Any?) = other is PersistentEntityWrapper && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${entity.type}[${entity.id}]"
}

/** A collection on [self] changed by scripts; changes are written through [resolver], in the object-aware context when there is one. */
internal fun sequence(self: Entity, resolver: PropertyValueResolver, items: List<Entity>): Any =
    (scriptingContextHolder.current as? AbstractObjectAwareContext)?.getMutableIterableWrapper(self, resolver, items)
        ?: EntitySequence(self, resolver, items, false)

/** Entities for scripts: `size`, indexes, `forEach`, `first`, `last`, `isEmpty`, `isNotEmpty`, `has`, `add`, `delete`. */
class EntitySequence(
    private val self: Entity?,
    private val resolver: PropertyValueResolver?,
    items: Iterable<Entity>,
    private val deferred: Boolean
) : WorkflowSequence, ProxyObject {
    private val current = items.toMutableList()
    private var pending = false
    val items: List<Entity> get() = current

    private fun changed() {
        val r = resolver ?: throw UnsupportedOperationException("This collection cannot be changed")
        if (deferred) pending = true else r.set(self!!, current.toList())
    }

    /** Writes the changes kept back so far. */
    fun apply() {
        if (pending) resolver!!.set(self!!, current.toList())
        pending = false
    }

    // Other member names, such as find, get, added, removed or isChanged, give null in this stub,
    // while the Set of YouTrack's workflow API offers them.
    override fun getMember(key: String): Any? = when (key) {
        "size" -> current.size
        "isEmpty" -> fn { current.isEmpty() }
        "isNotEmpty" -> fn { current.isNotEmpty() }
        "first" -> fn { current.firstOrNull() }
        "last" -> fn { current.lastOrNull() }
        "forEach" -> fn { a -> current.toList().forEach { a[0].execute(toJs(it)) } }
        "has" -> fn { a -> entityArg(a[0]) in current }
        "add" -> fn { a -> entityArg(a[0]).let { if (it !in current) current.add(it).also { changed() } } }
        "delete" -> fn { a -> current.remove(entityArg(a[0])).also { if (it) changed() } }
        else -> key.toIntOrNull()?.let { toJs(current.getOrNull(it)) }
    }

    override fun hasMember(key: String) = true
    override fun getMemberKeys(): Any = arrayOf("size")
    override fun putMember(key: String, value: Value) = throw UnsupportedOperationException("Cannot set $key")
}

/**
 * The issue a rule works on. `fields.X` reads and writes custom field X; `fields` also offers
 * `required(field, message)`, `isChanged(field)`, `oldValue(field)` and `becomes(field, value)`.
 */
class IssueWrapper(val context: AbstractScriptingContext?, entity: Entity) : PersistentEntityWrapper(entity) {
    val issue: XdIssue = entity.toXd()

    override val project: XdProject? get() = issue.project

    private fun fieldName(v: Value): String =
        if (v.isString) v.asString() else (v.asProxyObject<ProxyObject>() as PersistentEntityWrapper).get("name").toString()

    private fun field(name: String) = project?.let { XdProjectCustomField.findProjectCustomField(name, it) }
        ?: throw UnknownFieldException(name, XdIssue.entityType)

    private fun fieldValue(name: String): Any? = field(name).let { issue.getFieldValue(name) }

    private val fields = object : ProxyObject {
        override fun getMember(key: String): Any? = when (key) {
            "required" -> fn { a -> require(fieldName(a[0]), a.getOrNull(1)?.takeUnless { it.isNull }?.asString()) }
            "isChanged" -> fn { a -> (entity as TransientEntity).hasChanges(fieldName(a[0])) }
            "oldValue" -> fn { a -> issue.getOldFieldValue(fieldName(a[0])) }
            "becomes" -> fn { a ->
                val name = fieldName(a[0])
                (entity as TransientEntity).hasChanges(name) && fieldValue(name) == fromJs(a[1], Any::class.java)
            }
            else -> if (field(key).prototype.isMultiValue) {
                sequence(entity, object : SimplePropertyValueResolver(null, key, entity.type) {
                    override fun set(entity: Entity, value: Any?) = issue.setFieldValue(key, (value as List<*>).map { (it as Entity).toXd<XdEntity>() })
                }, (issue.getFieldValue(key) as? List<*>).orEmpty().map { entityOf(it) })
            } else toJs(issue.getFieldValue(key))
        }

        override fun putMember(key: String, value: Value) {
            fieldValue(key)
            issue.setFieldValue(key, fromJs(value, Any::class.java))
        }

        override fun hasMember(key: String) = true
        override fun getMemberKeys(): Any = project?.customFields?.asSequence()?.map { it.name }?.toList()?.toTypedArray() ?: emptyArray<String>()
    }

    /** Fails the rule through its context's `require` when the field has no value. */
    private fun require(name: String, message: String?) {
        val ctx = scriptingContextHolder.get()
        ctx.javaClass.getMethod("require", PersistentEntityWrapper::class.java, String::class.java, String::class.java).run(ctx, this, name, message)
    }

    override fun get(fieldName: String): Any? =
        if (project?.let { XdProjectCustomField.findProjectCustomField(fieldName, it) } != null) issue.getFieldValue(fieldName) else super.get(fieldName)

    override fun getMember(key: String): Any? = if (key == "fields") fields else super.getMember(key)

    /** Setting `project` moves the issue as the host does (the IssueProjectChangeListener beans are told). */
    override fun putMember(key: String, value: Value) = if (key != "project") super.putMember(key, value)
        else jetbrains.youtrack.host.moveIssue(issue, value.asProxyObject<PersistentEntityWrapper>().xd as XdProject)
}
