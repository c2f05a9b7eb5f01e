// Stand-in for the host: loaded scripting objects and the contexts scripts run in.
package jetbrains.youtrack.scripts.model

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.scripts.persistent.GraalContextPool
import jetbrains.youtrack.scripts.persistent.ScriptFullName
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.sandbox.SimpleEvalParams
import jetbrains.youtrack.scripts.wrappers.EntitySequence
import org.slf4j.MDC

/** What a script turned into once loaded; the registry sets its script, full name and context pool. */
abstract class ScriptingObject(val name: String) {
    lateinit var xdScript: XdScript
    lateinit var fullName: ScriptFullName
    lateinit var contextPool: GraalContextPool
    val fqName: String get() = fullName.toString()

    /** Runs [block] with this object's context as the current one (calls into it are serialized). */
    fun <T> runInContext(block: () -> T): T = contextPool.run(block)

    /** Runs [block] with this object's full name in the logging context (`script`). */
    fun <T> withLogging(block: () -> T): T {
        val old = MDC.get("script")
        MDC.put("script", fqName)
        try {
            return block()
        } finally {
            if (old == null) MDC.remove("script") else MDC.put("script", old)
        }
    }
}

interface ScriptingObjectListener {
    fun addedObject(scriptingObject: ScriptingObject)
    fun removedObject(scriptingObject: ScriptingObject)
}

interface RequirementsContainer {
    var requirements: List<TypeRequirement>

    fun addRequirements(list: List<TypeRequirement>) {
        requirements = requirements + list
    }
}

abstract class AbstractScriptingContext(val params: SimpleEvalParams)

/** A context bound to one scripting object; changes scripts make to entity collections wait for [applyIterableChanges]. */
abstract class AbstractObjectAwareContext(val scriptingObject: ScriptingObject) : AbstractScriptingContext(SimpleEvalParams()) {
    private val sequences = mutableListOf<EntitySequence>()

    open fun getMutableIterableWrapper(self: Entity, valueResolver: PropertyValueResolver, iter: Iterable<Entity>): WorkflowSequence =
        EntitySequence(self, valueResolver, iter, true).also { synchronized(sequences) { sequences.add(it) } }

    /** Writes the pending collection changes, once. */
    open fun applyIterableChanges() {
        synchronized(sequences) { sequences.toList().also { sequences.clear() } }.forEach { it.apply() }
    }
}
