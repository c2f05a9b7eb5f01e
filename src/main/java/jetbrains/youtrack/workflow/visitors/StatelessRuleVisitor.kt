/*
 * Builds a stateless workflow rule from a script rule value. The base visitor creates the rule
 * through createRule, and this class then fills in its action, guard and run-on flags.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.workflow.model.Action
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.model.StatelessRule
import org.graalvm.polyglot.Value

open class StatelessRuleVisitor(key: String) : RuleVisitor<StatelessRule>(setOf(key)) {

    override fun visit(jsRule: Value, ctx: VisitingContext): StatelessRule {
        val rule = super.visit(jsRule, ctx)
        // findAction is called with required = true and its result is asserted non-null, so a rule
        // without an action fails here; the guard may stay null.
        rule.action = findAction(jsRule, ctx.toFqn("action"), required = true)!!
        rule.guard = findGuard(jsRule, ctx.toFqn("guard"))
        // runOn is optional. When it is absent, removal defaults to false and change to true. With
        // only {removal: true}, change becomes false.
        val runOn = jsRule.getProperty(ctx.toFqn("runOn"), "Object", Value::class.java)
        rule.runOnRemoval = runOn?.getProperty(ctx.toFqn("removal"), "boolean", Boolean::class.java) ?: false
        // Without an explicit "change" flag, the rule runs on change unless it runs on removal
        rule.runOnChange = runOn?.getProperty(ctx.toFqn("change"), "boolean", Boolean::class.java) ?: !rule.runOnRemoval
        return rule
    }

    override fun createRule(jsRule: Value, ctx: VisitingContext): StatelessRule {
        // Every rule built here starts with the BEFORE_FLUSH event.
        return StatelessRule(ctx.ruleName, Event.BEFORE_FLUSH)
    }
}
