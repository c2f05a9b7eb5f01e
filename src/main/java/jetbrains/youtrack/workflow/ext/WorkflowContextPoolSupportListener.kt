/*
 * Keeps a set of context pools for scheduled rules, filled through addPool. Whenever a scripting
 * object is removed, the listener closes that object's pool and then refreshes every registered
 * pool. Only after that is the removed object's pool taken out of the set.
 */
package jetbrains.youtrack.workflow.ext

import java.util.concurrent.ConcurrentHashMap

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.scripts.model.ScriptingObject
import jetbrains.youtrack.scripts.model.ScriptingObjectListener
import jetbrains.youtrack.scripts.persistent.GraalContextPool

import org.springframework.stereotype.Service

@LocalScoped
@Service("workflowContextPoolSupportListener")
class WorkflowContextPoolSupportListener : ScriptingObjectListener {

    private val onScheduledRulePools = ConcurrentHashMap.newKeySet<GraalContextPool>()

    fun addPool(pool: GraalContextPool) {
        onScheduledRulePools.add(pool)
    }

    override fun addedObject(scriptingObject: ScriptingObject) = Unit

    override fun removedObject(scriptingObject: ScriptingObject) {
        scriptingObject.contextPool.close()
        // Iterating over a snapshot keeps concurrent adds and removes from affecting the loop.
        // Because removal comes afterwards, the just-closed pool is refreshed too if it was
        // registered.
        onScheduledRulePools.toList().forEach { pool: GraalContextPool -> pool.refresh() }

        onScheduledRulePools.remove(scriptingObject.contextPool)
    }
}
