/*
 * Turns what a workflow script exports into a Rule, and sets up the Graal globals and context
 * pools those scripts run with. The overrides here are hooks of AbstractScriptRunner: transform
 * converts the exported value, initParentScope and initEnvironment add globals, and contextPoolOf
 * picks where a rule runs. The checkCondition global casts the scripting context holder's value to
 * EventContext, so it can be called only while that holder carries an event context.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.model.ScriptingObject
import jetbrains.youtrack.scripts.persistent.AbstractScriptRunner
import jetbrains.youtrack.scripts.persistent.GraalContextPool
import jetbrains.youtrack.scripts.persistent.GraalContextPoolFactory
import jetbrains.youtrack.scripts.persistent.GraalContextPoolImpl
import jetbrains.youtrack.scripts.persistent.ScriptFullName
import jetbrains.youtrack.scripts.persistent.ScriptOutputPropertyException
import jetbrains.youtrack.scripts.persistent.SingleContextPool
import jetbrains.youtrack.scripts.persistent.put
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.workflow.ext.workflowContextPoolSupportListener
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.Message
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule
import jetbrains.youtrack.workflow.visitors.ObjectVisitor
import jetbrains.youtrack.workflow.wrappers.WFLocalizer
import mu.KLogger
import mu.KLogging
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.Value.asValue
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.springframework.stereotype.Component

@Component("workflowRuleRunner")
class WorkflowRuleRunner : AbstractScriptRunner<Rule>() {

    /**
     * Read once at construction. Boolean.getBoolean is true only for the value "true", ignoring
     * case, so any other value or no property leaves workflows enabled.
     */
    override val enabled: Boolean = !java.lang.Boolean.getBoolean("jetbrains.youtrack.disableWorkflow")

    override fun transform(scriptFullName: ScriptFullName, v: Value, isRefreshing: Boolean): Rule? {
        val result = try {
            // The visit starts from a root named $root$. A ScriptOutputPropertyException is
            // rethrown through constructException together with the script name.
            ObjectVisitor.VisitingContext(scriptFullName.name, isRefreshing).visit("\$root\$", v)
        } catch (e: ScriptOutputPropertyException) {
            throw ObjectVisitor.constructException(scriptFullName.name, e.localizedMessage, e)
        }

        if (result == null) logger.debug { "Script $scriptFullName does not export a rule" }

        // A visit result that is not a Rule also gives null, but only a null result is logged.
        return result as? Rule
    }

    override val logger: KLogger get() = Companion.logger
    override val accessControlDomain = AccessControlDomain.WORKFLOW

    override fun initParentScope(parentScope: Value, scriptFullName: String) {
        super.initParentScope(parentScope, scriptFullName)
        // Set after the base setup, so this value replaces anything the base call stored under the
        // same key.
        parentScope.put("\$\$declareLinks", true)
    }

    override fun initEnvironment(environment: MutableMap<String, Any>) {
        // Arguments are read by position, so a script calling with fewer arguments than indexed
        // fails on the array access.
        environment["checkCondition"] = asValue(ProxyExecutable { args ->
            (scriptingContextHolder.get() as EventContext).checkCondition(args[0].asBoolean(), args[1].toString())
        })

        environment["message"] = asValue(ProxyExecutable { args ->
            Message.message(args[0].toString())
        })

        // The first argument is the message key, and every later argument is passed on as varargs.
        environment["localize"] = asValue(ProxyExecutable { args ->
            WFLocalizer.localize(args[0].asString(), *args.drop(1).toTypedArray())
        })
    }

    /**
     * Each StatelessOnScheduleRule gets a single-context pool that is registered with
     * workflowContextPoolSupportListener. Every other object gets a pool of regularContextPoolSize
     * contexts.
     */
    override fun contextPoolOf(scriptingObject: ScriptingObject) =
            if (scriptingObject is StatelessOnScheduleRule) {
                // use same single context
                SingleContextPool(workflowContextFactory).also {
                    workflowContextPoolSupportListener.addPool(it)
                }
            } else {
                GraalContextPoolImpl(workflowContextFactory, GraalContextPoolFactory.regularContextPoolSize)
            }

    override val priority get() = Int.MAX_VALUE

    companion object : KLogging()
}
