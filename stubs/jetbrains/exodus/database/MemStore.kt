// Stand-in for the host: the in-memory entity store, its per-thread sessions and their change log.
package jetbrains.exodus.database

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.TransientChangesMultiplexer
import java.io.File
import java.io.InputStream
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

/** Values: a Comparable (property), an Entity (link), a Set<Entity> (multiple link) or a ByteArray (blob). */
class MemEntity internal constructor(override val type: String, override val id: EntityId) : TransientEntity {
    internal val values = HashMap<String, Any>()
    override var isRemoved = false
        internal set

    private val log get() = MemStore.session?.log?.get(this)
    override val isNew get() = log?.isNew == true

    internal fun put(name: String, v: Any?) {
        MemStore.session?.log?.getOrPut(this) { Changes(false) }?.old?.let { if (name !in it) it[name] = values[name] }
        if (v == null) values.remove(name) else values[name] = v
    }

    override fun getProperty(name: String) = values[name] as? Comparable<*>
    override fun setProperty(name: String, value: Comparable<*>) = put(name, value)
    override fun deleteProperty(name: String) = put(name, null)
    override fun getLink(name: String) = values[name] as? Entity
    override fun setLink(name: String, target: Entity?) = put(name, target)
    override fun getLinks(name: String): List<Entity> = (values[name] as? Set<*>)?.map { it as Entity } ?: emptyList()
    override fun addLink(name: String, target: Entity) {
        val s = getLinks(name)
        if (target !in s) put(name, LinkedHashSet(s + target))
    }
    override fun deleteLink(name: String, target: Entity) {
        val s = getLinks(name)
        if (target in s) put(name, LinkedHashSet(s - target).ifEmpty { null })
    }
    override fun getBlob(name: String) = (values[name] as? ByteArray)?.inputStream()
    override fun setBlob(name: String, stream: InputStream) = put(name, stream.use { it.readBytes() })
    override fun setBlob(name: String, file: File) = put(name, file.readBytes())
    override fun getBlobString(name: String) = (values[name] as? ByteArray)?.toString(Charsets.UTF_8)
    override fun setBlobString(name: String, value: String) = put(name, value.toByteArray())
    override fun deleteBlob(name: String) = put(name, null)
    override fun getPropertyNames() = values.filterValues { it is Comparable<*> }.keys.toList()
    override fun getLinkNames() = values.filterValues { it is Entity || it is Set<*> }.keys.toList()
    override fun delete() = MemStore.delete(this)

    override val changedNames: Set<String>
        get() = log?.old?.filter { (k, v) -> !same(v, values[k]) }?.keys ?: emptySet()
    override fun hasChanges() = isNew || changedNames.isNotEmpty()
    override fun hasChanges(name: String) = log?.old?.let { name in it && !same(it[name], values[name]) } ?: false
    override fun hasChangesExcepting(names: Array<out String>) = changedNames.any { it !in names }
    override fun getOldValue(name: String): Any? =
        log?.old.let { o -> plain(if (o != null && name in o) o[name] else values[name]) }

    /** A detached copy holding the values at the last flush. */
    internal fun snapshot() = MemEntity(type, id).also { s ->
        s.values.putAll(values)
        log?.old?.forEach { (k, v) -> if (v == null) s.values.remove(k) else s.values[k] = v }
        s.isRemoved = isRemoved
    }

    override fun toString() = "$type[$id]"

    private fun same(a: Any?, b: Any?) = if (a is ByteArray && b is ByteArray) a.contentEquals(b) else a == b
    private fun plain(v: Any?) = if (v is Set<*>) v.toList() else v
}

internal class Changes(val isNew: Boolean) {
    val old = HashMap<String, Any?>()
    var removed = false
}

class MemSession internal constructor() : TransientStoreSession {
    internal val log = LinkedHashMap<MemEntity, Changes>()
    /** Run after the outermost transaction has committed (async entity listeners, transaction-safe tasks). */
    internal val afterCommit = ArrayList<() -> Unit>()
    private var flushing = false

    override val transientChangesTracker = object : TransientChangesTracker {
        override val changedEntities get() = changes().mapTo(LinkedHashSet()) { it.transientEntity }
    }

    fun changes(): Set<TransientEntityChange> = log.entries.mapNotNullTo(LinkedHashSet()) { (e, c) ->
        when {
            c.isNew && c.removed -> null
            c.isNew -> TransientEntityChange(e, EntityChangeType.ADD)
            c.removed -> TransientEntityChange(e, EntityChangeType.REMOVE)
            e.changedNames.isNotEmpty() -> TransientEntityChange(e, EntityChangeType.UPDATE)
            else -> null
        }
    }

    /**
     * Session listeners see the changes (and may change more), then the constraints are checked; a
     * failure calls afterConstraintsFail and throws. Otherwise the changes are committed, `flushed`
     * is called, then the entity listeners. A flush from inside a flush does nothing.
     */
    override fun flush() {
        if (flushing) return
        flushing = true
        try {
            var changes = changes()
            if (changes.isEmpty()) return log.clear()
            MemStore.listeners.forEach { it.beforeFlushBeforeConstraints(this, changes) }
            changes = changes()
            val errors = constraintErrors(changes)
            if (errors.isNotEmpty()) {
                MemStore.listeners.forEach { it.afterConstraintsFail(this, errors) }
                // Only the first violation is thrown here, while Xodus-dnq throws one exception
                // that carries all of them.
                throw errors.first()
            }
            val olds = changes.filter { it.changeType == EntityChangeType.UPDATE }
                .associate { it.transientEntity to (it.transientEntity as MemEntity).snapshot() }
            log.clear()
            MemStore.listeners.forEach { it.flushed(this, changes) }
            TransientChangesMultiplexer.dispatch(this, changes, olds)
        } finally {
            flushing = false
        }
    }

    private fun constraintErrors(changes: Set<TransientEntityChange>): Set<DataIntegrityViolationException> {
        val errors = LinkedHashSet<DataIntegrityViolationException>()
        for (c in changes) {
            if (c.changeType == EntityChangeType.REMOVE) continue
            val e = c.transientEntity as MemEntity
            // Only composite unique indices are checked here; the Xodus-dnq flush also checks
            // other constraints, such as required properties.
            for (index in XdEntityType.byName(e.type)?.compositeIndices ?: continue) {
                val names = index.map { it.name }
                val key = names.map { e.values[it] }
                if (MemStore.entities(e.type).any { it !== e && names.map { n -> it.values[n] } == key })
                    errors += DataIntegrityViolationException("Unique index violation: ${e.type}$names = $key")
            }
        }
        return errors
    }

    internal fun rollback() {
        for ((e, c) in log) {
            c.old.forEach { (k, v) -> if (v == null) e.values.remove(k) else e.values[k] = v }
            e.isRemoved = c.isNew
            if (c.isNew) MemStore.unindex(e) else MemStore.index(e)
        }
        log.clear()
    }
}

/**
 * Entities live only in these maps and vanish with the process, unlike Xodus, which keeps them in
 * a database on disk.
 */
object MemStore : TransientEntityStore {
    private val lock = ReentrantLock()
    private val current = ThreadLocal<MemSession?>()
    internal val listeners = CopyOnWriteArrayList<TransientStoreSessionListener>()
    private val typeIds = ConcurrentHashMap<String, Int>()
    private val lastId = AtomicLong()
    private val byType = ConcurrentHashMap<String, MutableSet<MemEntity>>()
    private val byId = ConcurrentHashMap<EntityId, MemEntity>()
    /** (entity type, link name) pairs whose source is deleted with the target. */
    val cascades: MutableSet<Pair<String, String>> = ConcurrentHashMap.newKeySet()

    /** The session of this thread, or null outside `transactional`. */
    val session: MemSession? get() = current.get()

    override fun addListener(listener: TransientStoreSessionListener) { listeners += listener }
    override fun removeListener(listener: TransientStoreSessionListener) { listeners -= listener }
    override fun getEntity(id: EntityId): Entity? = byId[id]

    fun entities(type: String): List<MemEntity> = byType[type]?.let { synchronized(it) { it.toList() } } ?: emptyList()

    fun newEntity(type: String): MemEntity {
        val e = MemEntity(type, EntityId(typeIds.computeIfAbsent(type) { typeIds.size }, lastId.incrementAndGet()))
        index(e)
        session?.log?.put(e, Changes(true))
        return e
    }

    internal fun index(e: MemEntity) {
        byId[e.id] = e
        byType.computeIfAbsent(e.type) { Collections.synchronizedSet(LinkedHashSet()) }.add(e)
    }

    internal fun unindex(e: MemEntity) {
        byId.remove(e.id)
        byType[e.type]?.remove(e)
    }

    /** Removes the entity; links to it are cleared, or their sources deleted too under CASCADE. */
    internal fun delete(e: MemEntity) {
        if (e.isRemoved) return
        e.isRemoved = true
        unindex(e)
        session?.let { it.log.getOrPut(e) { Changes(false) }.removed = true }
        for (x in byId.values.toList()) for ((name, v) in x.values.entries.toList()) {
            if (v === e) {
                if ((x.type to name) in cascades) delete(x) else x.put(name, null)
            } else if (v is Set<*> && e in v) x.deleteLink(name, e)
        }
    }

    /**
     * Runs the block in this thread's session; a nested call joins it. The outermost call takes the
     * store lock, flushes at the end (again while listeners leave changes, at most 10 rounds) and
     * rolls the session back on any exception.
     */
    fun <T> transactional(block: (TransientStoreSession) -> T): T {
        current.get()?.let { return block(it) }
        // One store-wide lock is held for each outermost transaction, so transactions on other
        // threads wait; Xodus runs them concurrently on snapshots and detects conflicts when they
        // flush.
        lock.lock()
        val s = MemSession()
        current.set(s)
        val result = try {
            block(s).also {
                var n = 0
                while (s.log.isNotEmpty() && n++ < 10) s.flush()
            }
        } catch (t: Throwable) {
            s.rollback()
            throw t
        } finally {
            current.remove()
            lock.unlock()
        }
        s.afterCommit.forEach { it() }
        return result
    }

    /** Runs the task once the current transaction commits, or now outside one. */
    fun afterCommit(task: () -> Unit) = session?.afterCommit?.add(task) ?: task()
}
