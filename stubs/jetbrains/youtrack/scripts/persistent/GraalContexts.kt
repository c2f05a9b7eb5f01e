// Stand-in for the host: GraalJS contexts, their pools and the CommonJS modules evaluated in them.
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper
import jetbrains.youtrack.core.legacy.transactional
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Engine
import org.graalvm.polyglot.HostAccess
import org.graalvm.polyglot.Source
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.Proxy
import org.graalvm.polyglot.proxy.ProxyExecutable
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap

/** Decides which host classes scripts may look up with `Java.type`. */
open class ScriptingClassShutter {
    open fun getClassesAllowedForLookup(): Set<Class<*>> = emptySet()

    /** The classes the script API modules (resources `scripting-api/`) reach. */
    open fun getClassNamesAllowedForLookup(): List<String> = listOf(
        "jetbrains.youtrack.workflow.api.RuleConstructorFunctionsKt",
        "jetbrains.youtrack.workflow.api.FieldTypeFunctionsKt",
        "jetbrains.youtrack.core.persistent.issue.XdIssue",
        "jetbrains.youtrack.core.persistent.user.XdUser",
        "jetbrains.charisma.customfields.persistence.fields.XdField",
        "jetbrains.charisma.customfields.persistence.fields.XdProjectVersion",
        "jetbrains.youtrack.persistent.XdIssueLinkPrototype",
        "jetbrains.youtrack.scripts.wrappers.WrappersKt"
    )
}

private val engine by lazy { Engine.newBuilder().option("engine.WarnInterpreterOnly", "false").build() }

/** Shared by every context of the engine: a script's entity wrapper is handed to host methods as the wrapper it is. */
private val hostAccess = HostAccess.newBuilder(HostAccess.ALL).targetTypeMapping(Value::class.java, EntityWrapper::class.java,
    { it.isProxyObject && it.asProxyObject<Proxy>() is EntityWrapper }, { it.asProxyObject() }).build()

/** Builds the JS contexts scripts run in: host access, with class lookup limited by [shutter]. */
open class ScriptingContextFactory(private val shutter: ScriptingClassShutter) {
    private val allowed by lazy {
        (shutter.getClassNamesAllowedForLookup() + shutter.getClassesAllowedForLookup().map { it.name }).toSet()
    }

    open fun create(): Context = Context.newBuilder("js").engine(engine)
        .allowHostAccess(hostAccess)
        .allowHostClassLookup { it in allowed }
        .hostClassLoader(ScriptingContextFactory::class.java.classLoader)
        .build()
}

private val currentContext = ThreadLocal<Context?>()

/** The context of the script being loaded or run on this thread. */
fun getRequiredGraalContext(): Context = currentContext.get() ?: throw IllegalStateException("No script context on this thread")

internal fun <T> inContext(context: Context, block: () -> T): T {
    val old = currentContext.get()
    currentContext.set(context)
    try {
        return block()
    } finally {
        currentContext.set(old)
    }
}

/** One context and its CommonJS module cache. Scripts `require` API modules, scripts of their package or `pkg/script`. */
class JsModules(val context: Context) {
    private val cache = ConcurrentHashMap<String, Value>()

    fun clear() = cache.clear()

    fun require(pkg: String, id: String): Value {
        val name = id.removePrefix("./").removeSuffix(".js")
        val key = if (name.startsWith(API)) name else if ('/' in name) name else "$pkg/$name"
        cache[key]?.let { return it }
        val source = if (key.startsWith(API)) {
            JsModules::class.java.classLoader.getResource("scripting-api/${key.removePrefix(API)}.js")?.readText()
        } else transactional { XdScript.findByFullName(key)?.content }
        return evaluate(key.substringBeforeLast('/'), key, source ?: throw FileNotFoundException("Cannot find module '$id'"))
    }

    /** Evaluates [source] as module [key] of package [pkg] and answers its exports. */
    fun evaluate(pkg: String, key: String, source: String): Value = inContext(context) {
        val fn = context.eval(Source.newBuilder("js", "(function (exports, require, module, __filename) {$source\n})", "$key.js").build())
        val module = context.eval("js", "({exports: {}})")
        cache[key] = module.getMember("exports")
        fn.execute(module.getMember("exports"), ProxyExecutable { require(pkg, it[0].asString()) }, module, key)
        module.getMember("exports").also { cache[key] = it }
    }

    private companion object {
        const val API = "@jetbrains/youtrack-scripting-api/"
    }
}

interface GraalContextPool {
    fun <T> run(block: () -> T): T
    fun refresh()
    fun close()
}

/** The context a scripting object was loaded in; calls into it are serialized, as a JS context is single-threaded. */
open class SingleContextPool(val factory: ScriptingContextFactory) : GraalContextPool {
    @Volatile
    private var modules: JsModules? = null

    internal fun adopt(m: JsModules) {
        modules = m
    }

    override fun <T> run(block: () -> T): T = synchronized(this) {
        inContext((modules ?: throw IllegalStateException("Script context is closed")).context, block)
    }

    /** Modules the object required are evaluated afresh on their next use. */
    override fun refresh() {
        modules?.clear()
    }

    override fun close() {
        modules?.context?.close(true)
        modules = null
    }
}

/** A pool of [size]; the functions of a loaded object live in its one context, so that context serves every call. */
class GraalContextPoolImpl(factory: ScriptingContextFactory, val size: Int) : SingleContextPool(factory)

object GraalContextPoolFactory {
    val regularContextPoolSize: Int = Integer.getInteger("jetbrains.youtrack.scripts.contextPoolSize", 4)
}
