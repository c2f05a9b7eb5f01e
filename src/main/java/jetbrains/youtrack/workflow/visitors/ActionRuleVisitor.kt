/*
 * Builds an action rule from a script object: the inherited visit fills the shared rule parts,
 * then the required command becomes the rule's event.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.workflow.model.ActionEvent
import jetbrains.youtrack.workflow.model.StatelessActionRule
import jetbrains.youtrack.workflow.model.StatelessRule
import org.graalvm.polyglot.Value

class ActionRuleVisitor : StatelessRuleVisitor("action") {
    override fun createRule(jsRule: Value, ctx: VisitingContext): StatelessRule {
        // Supplies an action rule named after the rule currently being loaded.
        return StatelessActionRule(ctx.ruleName)
    }

    override fun visit(jsRule: Value, ctx: VisitingContext): StatelessRule {
        val rule = super.visit(jsRule, ctx) as StatelessActionRule
        // The command is read under the context's qualified name, so a nested path prefix is
        // honoured.
        val cmd = jsRule.getRequiredProperty(ctx.toFqn("command"), "string", String::class.java)
        rule.event = ActionEvent(cmd)
        // The command doubles as the title when none is given
        if (rule.title == null) {
            rule.title = cmd
        }
        return rule
    }
}
