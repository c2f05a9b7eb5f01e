// Stand-in for the host: the registry of loaded scripting objects, loading scripts with the runner beans.
package jetbrains.youtrack.scripts.model

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.dnq.transientChangesMultiplexer
import jetbrains.youtrack.scripts.checker.ApplicabilityCheck
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.persistent.AbstractScriptRunner
import jetbrains.youtrack.scripts.persistent.JsModules
import jetbrains.youtrack.scripts.persistent.ScriptFullName
import jetbrains.youtrack.scripts.persistent.ScriptingContextFactory
import jetbrains.youtrack.scripts.persistent.SingleContextPool
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptUsage
import jetbrains.youtrack.scripts.persistent.inContext
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener
import kotlinx.dnq.query.asSequence
import mu.KLogging
import org.springframework.beans.factory.DisposableBean
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

val loadedScriptingObjectsLocal: LoadedScriptingObjectsLocal
    get() = ServiceLocator.getBean("loadedScriptingObjectsLocal") as LoadedScriptingObjectsLocal

internal fun <T> beans(type: Class<T>): Collection<T> = ServiceLocator.getBeansOfType(type)

class LoadedScriptingObjectsLocal : DisposableBean {
    private val loaded = ConcurrentHashMap<String, ScriptingObject>()
    private val loadErrors = ConcurrentHashMap<String, String>()
    private val listeners = CopyOnWriteArraySet<ScriptingObjectListener>()

    // a deleted script (or one of a deleted package) is unloaded once the deletion is committed
    private val scriptListener = object : XdEntityListener<XdScript> {
        override fun removedAsync(removed: XdScript) = unload(removed)
    }

    init {
        transientChangesMultiplexer.addListener(XdScript, scriptListener)
    }

    /** At the application's stop: closes the contexts of the loaded objects. */
    override fun destroy() {
        transientChangesMultiplexer.removeListener(XdScript, scriptListener)
        loaded.values.forEach { it.contextPool.close() }
        loaded.clear()
    }

    fun addObjectListener(l: ScriptingObjectListener) {
        listeners.add(l)
    }

    private fun listeners() = (beans(ScriptingObjectListener::class.java) + listeners).distinct()

    private fun key(script: XdScript) = script.entityId.toString()

    operator fun get(script: XdScript): ScriptingObject? = loaded[key(script)]

    /** Loads every script; a script that fails to load is logged and left out. */
    fun init() {
        loaded.keys.toList().forEach(::unload)
        XdScript.all().asSequence().toList().forEach {
            try {
                load(it)
            } catch (e: Exception) {
                logger.error(e) { "Cannot load script ${it.workflow.name}/${it.name}" }
            }
        }
    }

    fun load(script: XdScript) = load(listOf(script))

    /**
     * (Re)loads [scripts]: evaluates each in a new context and transforms its exports; only when all succeed are the
     * results registered (replacing the old ones) and announced to the listeners.
     */
    fun load(scripts: List<XdScript>) {
        val runner = beans(AbstractScriptRunner::class.java).filter { it.enabled }.maxByOrNull { it.priority } ?: return
        val factory = beans(ScriptingContextFactory::class.java).first()
        val prepared = mutableListOf<Prepared>()
        try {
            scripts.mapTo(prepared) { prepare(runner, JsModules(factory.create()), it) }
        } catch (e: Exception) {
            prepared.forEach { it.modules.context.close() }
            throw e
        }
        for ((script, modules, obj) in prepared) {
            unload(key(script))
            if (obj == null) {
                modules.context.close()
                continue
            }
            obj.contextPool = runner.contextPoolOf(obj).also { (it as SingleContextPool).adopt(modules) }
            loaded[key(script)] = obj
            listeners().forEach { it.addedObject(obj) }
        }
    }

    private data class Prepared(val script: XdScript, val modules: JsModules, val obj: ScriptingObject?)

    private fun prepare(runner: AbstractScriptRunner<*>, modules: JsModules, script: XdScript): Prepared = try {
        val fullName = ScriptFullName(script.workflow.name, script.name)
        val bindings = modules.context.getBindings("js")
        HashMap<String, Any>().also(runner::initEnvironment).forEach { (k, v) -> bindings.putMember(k, v) }
        runner.initParentScope(bindings, fullName.toString())
        val exports = modules.evaluate(fullName.pkg, fullName.toString(), script.content ?: "")
        loadErrors.remove(key(script))
        Prepared(script, modules, inContext(modules.context) { runner.transform(fullName, exports, false) }?.also {
            it.xdScript = script
            it.fullName = fullName
        })
    } catch (e: Exception) {
        modules.context.close()
        loadErrors[key(script)] = e.message ?: e.toString()
        throw e
    }

    fun unload(script: XdScript) = unload(key(script))

    private fun unload(key: String) {
        loadErrors.remove(key)
        val obj = loaded.remove(key) ?: return
        listeners().forEach { it.removedObject(obj) }
        obj.contextPool.close()
    }

    /** False when the script failed to load or a check finds a problem in the project. */
    fun isApplicable(project: XdProject, script: XdScript): Boolean = getValidationProblems(project, script).none()

    fun getValidationProblems(project: XdProject, script: XdScript): Iterable<ValidationProblem> {
        val problems = loadErrors[key(script)]?.let { listOf(LoadProblem(it)) }
            ?: this[script]?.let { obj -> beans(ApplicabilityCheck::class.java).flatMap { it.check(project, obj) } }
            ?: emptyList()
        return problems.onEach { it.id = "${project.entityId}:${key(script)}:${it.problemKey}" }
    }

    val validationProblems: Iterable<ValidationProblem>
        get() = XdScriptUsage.all().asSequence().toList().flatMap { getValidationProblems(it.project, it.script) }

    private class LoadProblem(override val message: String) : ValidationProblem() {
        override val problemKey get() = "load"
    }

    companion object : KLogging()
}
