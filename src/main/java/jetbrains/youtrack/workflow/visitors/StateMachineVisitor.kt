/*
 * Builds a StateMachine from a script object under the stateMachine key. visit first calls
 * constructRule, which runs the base rule visit and reads the state field and type field names. It
 * then parses the main states and any per-type alternative machines through visitStates. Every
 * state name and transition target from the main and child machines is collected in one shared
 * fieldValues set. Unless the context is refreshing, that set becomes an EnumField requirement on
 * the state field, and the per-type keys become one on the type field.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.core.l10n.getLocalizer
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.workflow.Localization
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StateMachine
import org.graalvm.polyglot.Value

class StateMachineVisitor : RuleVisitor<StateMachine>(setOf("stateMachine")) {

    /**
     * The machine is named after the context's rule name.
     */
    override fun createRule(jsRule: Value, ctx: VisitingContext) = StateMachine(ctx.ruleName)

    public override fun visit(jsRule: Value, ctx: VisitingContext): StateMachine {
        val rule = constructRule(jsRule, ctx)
        val fieldValues = mutableSetOf<String>()
        val sts = jsRule.getProperty<Value>(ctx.toFqn("states"), "Object", Value::class.java)
        val defaultMachine = jsRule.getProperty<Value>(ctx.toFqn("defaultMachine"), "Object", Value::class.java)
        // Exactly one of states or defaultMachine must be present; declaring both or neither
        // throws.
        if ((sts == null && defaultMachine == null) || (sts != null && defaultMachine != null)) {
            throw ObjectVisitor.constructException(ctx.ruleName, Localization.stateMachineShouldDeclareStatesOrDefaultMachine())
        }
        val states = sts ?: defaultMachine ?: throw IllegalArgumentException()
        visitStates("states", states, rule, fieldValues, ctx)
        addPerTypeMachines(rule, jsRule, ctx, fieldValues)
        // addPerTypeMachines runs before this step so that state names from child machines are
        // already in fieldValues.
        if (!ctx.isRefreshing) {
            addRequirement(rule, rule.fieldName, fieldValues)
        }
        return rule
    }

    private fun addPerTypeMachines(rule: StateMachine, jsRule: Value, ctx: VisitingContext, fieldValues: MutableSet<String>) {
        val typeFieldName = rule.typeFieldName
        val perTypeMachines = jsRule.getProperty<Value>(ctx.toFqn("alternativeMachines"), "Object", Value::class.java)
        // alternativeMachines and typeFieldName must appear together or not at all.
        if ((perTypeMachines == null) != (typeFieldName == null)) {
            throw ObjectVisitor.constructException(ctx.ruleName, Localization.stateMachineShouldDeclareAlternativeMachinesAndTypeField())
        }

        if (perTypeMachines != null && typeFieldName != null) {
            // The comparison ignores case, so "State" and "state" count as the same field.
            if (rule.fieldName.equals(typeFieldName, ignoreCase = true)) {
                throw ObjectVisitor.constructException(ctx.ruleName, Localization.typeFieldNameAnsStateFieldNameCantReferToSameField())
            }
            val typeNames = mutableSetOf<String>()
            for (key in perTypeMachines.memberKeys) {
                typeNames.add(key)
                val subStates = perTypeMachines.getMember(key)
                // Each child machine is built again from the same script object, so it reads the
                // same title, requirements and field names as the parent, and it is stored under
                // its type key.
                val childRule = constructRule(jsRule, ctx)
                rule.childMachines[key] = childRule
                visitStates("alternativeMachines.$key", subStates, childRule, fieldValues, ctx)
            }
            if (!ctx.isRefreshing) {
                // The type names become the allowed values of the type field, on the parent rule
                // only.
                addRequirement(rule, typeFieldName, typeNames)
            }
        }
    }

    private fun addRequirement(rule: StateMachine, fieldName: String, fieldValues: Iterable<String>) {
        // Only the first requirement is searched. If it already has a field with this name, that
        // field is kept unchanged and the collected values are not merged into it.
        val requirement = (rule.requirements.first() as TypeRequirement).fields.find {
            it.name == fieldName
        }
        val fr: FieldRequirement = requirement ?: FieldRequirement(fieldName).apply {
            val tr = TypeRequirement("EnumField")
            tr.values = fieldValues.toList()
            type = tr
        }
        val typeReq = (rule.requirements.first() as TypeRequirement)
        // union drops duplicates, so a field requirement that was found and reused is not added
        // twice.
        typeReq.fields = typeReq.fields union listOf(fr)
    }

    private fun constructRule(jsRule: Value, ctx: VisitingContext): StateMachine {
        val rule = super.visit(jsRule, ctx)
        val fName = jsRule.getProperty<String>(ctx.toFqn("fieldName"), "string", String::class.java)
        val sfName = jsRule.getProperty<String>(ctx.toFqn("stateFieldName"), "string", String::class.java)
        // Exactly one of fieldName or stateFieldName must be declared; both or neither throws.
        if ((fName == null && sfName == null) || (fName != null && sfName != null)) {
            throw ObjectVisitor.constructException(ctx.ruleName,
                    getLocalizer().localizedMsg("StateMachineVisitor.A_state_machine_should_declare_either_fieldName_or_stateFiledName"))
        }
        rule.fieldName = fName ?: sfName ?: ""
        rule.typeFieldName = jsRule.getProperty<String>(ctx.toFqn("typeFieldName"), "string", String::class.java)
        return rule
    }

    private fun visitStates(prefix: String, states: Value, rule: StateMachine, fieldValues: MutableSet<String>, ctx: VisitingContext) {
        // Only states whose initial property is exactly true count; a missing or false value does
        // not.
        val initialStateNames = states.memberKeys.filter { stateName ->
            val stateObject = states.getMember(stateName)
            stateObject.getProperty<Boolean>(ctx.toFqn("$prefix.$stateName.initial"), "boolean", Boolean::class.java) == true
        }

        // With states Open (initial: true) and Closed, the list is [Open] and Open is created
        // before any other state. Zero initial states throws, and two to a thousand throw with
        // their names listed.
        when (initialStateNames.size) {
            0 -> throw ObjectVisitor.constructException(ctx.ruleName, Localization.stateMachineMustHaveOneInitialState())
            1 -> rule.getOrCreateState(initialStateNames[0])
            in 2..1000 -> throw ObjectVisitor.constructException(ctx.ruleName, Localization.onlyOneInitialState(initialStateNames.joinToString()))
        }

        for (stateName in states.memberKeys) {
            val state = rule.getOrCreateState(stateName)
            // Every declared state name becomes an allowed value of the state field.
            fieldValues.add(stateName)
            rule.states[stateName] = state

            val stateObject = states.getMember(stateName)

            // onEnter and onExit are optional, so a state without them gets null actions.
            state.enter = findAction(stateObject, ctx.toFqn(ctx.toFqn("$prefix.$stateName.onEnter")), false)
            state.exit = findAction(stateObject, ctx.toFqn(ctx.toFqn("$prefix.$stateName.onExit")), false)

            // Every state must declare a transitions object, even when it has no members.
            val transitions = stateObject.getRequiredProperty<Value>(ctx.toFqn("$prefix.$stateName.transitions"), "Object", Value::class.java)
            for (transitionName in transitions.memberKeys) {
                val transitionObject = transitions.getMember(transitionName)
                // after may be an integer or a fractional number. A Double is truncated by toLong,
                // so 1.9 becomes 1.
                val after = transitionObject.getProperty<Any>(ctx.toFqn("$prefix.$stateName.transitions.$transitionName.after"), "number|number",
                        Long::class.java, Double::class.javaObjectType)
                val action = findAction(transitionObject, ctx.toFqn("$prefix.$stateName.transitions.$transitionName.action"), false)

                // Without after the transition fires on a named event; with after it becomes a
                // timed event bound to this machine.
                val event: Event = if (after == null) {
                    state.createEvent(transitionName)
                } else {
                    val afterNumber = after as? Long ?: (after as Double).toLong()
                    state.createTimeEvent(rule, afterNumber)
                }

                val guard = findGuard(transitionObject, ctx.toFqn("$prefix.$stateName.transitions.$transitionName.guard"))
                val targetState = transitionObject.getRequiredProperty<String>(ctx.toFqn("$prefix.$stateName.transitions.$transitionName.targetState"), "string", String::class.java)
                // Targets are added to the allowed values even when they are not declared as
                // states.
                fieldValues.add(targetState)
                state.addTransition(event, guard, action, rule.getState(true, targetState))
            }

        }
    }

}
