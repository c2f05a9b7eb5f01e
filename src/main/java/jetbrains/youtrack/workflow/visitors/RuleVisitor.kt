/*
 * Converts a script object that describes a workflow rule into a Rule model and turns the script's
 * functions into Action and Guard callbacks. The base visit asks the subclass for a fresh rule
 * through createRule, then fills in the title and type requirements that every rule shares.
 * findAction and findGuard both pass the script function through wrapFunction, and the wrapped
 * function is what runs when the rule fires.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.context.StatefulContext
import jetbrains.charisma.event.EventProducerManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.scripts.loader.evalAuxScriptSource
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredGraalContext
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.workflow.model.Action
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.Guard
import jetbrains.youtrack.workflow.model.Rule
import org.graalvm.polyglot.Value

abstract class RuleVisitor<R : Rule>(keys: Set<String>) : ObjectVisitor<R, Value>(keys) {

    /**
     * Looked up from the ServiceLocator on every access rather than stored in a field.
     */
    protected val eventManager: EventProducerManager get() = ServiceLocator.getBean("eventProducerManager") as EventProducerManager

    protected abstract fun createRule(jsRule: Value, ctx: VisitingContext): R

    override fun visit(o: Value, ctx: VisitingContext): R {
        val requirementsObject = o.getProperty<Value>(ctx.toFqn("requirements"), "Object", Value::class.java)
        val rule = createRule(o, ctx)
        rule.title = o.getProperty<String>(ctx.toFqn("title"), "string", String::class.java)
        // With no requirements object the rule gets a single Issue requirement with an empty field
        // list, which StateMachineVisitor later adds fields to.
        val list: List<TypeRequirement> =
                if (requirementsObject == null) {
                    val issueReq = TypeRequirement("Issue")
                    issueReq.fields = listOf()
                    listOf(issueReq)
                } else {
                    // If visiting the requirements yields null, the rule is returned with no
                    // requirements at all.
                    ctx.visit("requirements", requirementsObject, "requirements") as List<TypeRequirement>? ?: return rule
                }
        rule.addRequirements(list)
        return rule
    }

    protected fun findAction(no: Value, property: String, required: Boolean): Action? {
        // A required property goes through getRequiredProperty; an optional one that is absent
        // makes the method return null, so the caller gets no action.
        val nf =
                if (required) {
                    no.getRequiredProperty<Value>(property, "function", Value::class.java)
                } else {
                    no.getProperty<Value>(property, "function", Value::class.java) ?: return null
                }
        val realNF = wrapFunction(no, nf)
        return object : Action {
            override fun action(context: EventContext) {
                realNF.execute(context)
                val changesTracker = DnqUtils.getCurrentTransientSession().transientChangesTracker
                // nothing changed in the session, so pending messages are published right away
                if (changesTracker.changedEntities.isEmpty()) {
                    // When no producer is available, the messages are simply not published.
                    val producer = eventManager.producer ?: return
                    producer.publishMessages(ContextProvider.getContext() as? StatefulContext)
                }
            }
        }
    }

    protected fun findGuard(no: Value, property: String): Guard? {
        val nf = no.getProperty<Value>(property, "function", Value::class.java) ?: return null
        val realNF = wrapFunction(no, nf)
        return object : Guard {
            override fun guard(context: EventContext): Boolean {
                // The script's return value must be a boolean; asBoolean throws for anything else.
                return realNF.execute(context).asBoolean()
            }
        }
    }

    /**
     * Evaluates the auxiliary ctx.js source in the current Graal context on each call and invokes
     * its result with the script function. The value returned from that call is what actions and
     * guards execute.
     */
    private fun wrapFunction(no: Value, nf: Value): Value {
        val ctx = getRequiredGraalContext()
        val wf = ctx.evalAuxScriptSource("youtrack-workflow/src/main/resources", "jetbrains/youtrack/workflow/ctx.js")
        return wf.execute(nf)
    }

}
