/*
 * Routes an issue-targeted rule object to the visitor registered under its ruleType.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.workflow.model.Rule
import org.graalvm.polyglot.Value

private val RULE_TYPES = setOf("onChange", "action", "onSchedule", "stateMachine")

class IssueRuleVisitor : ObjectVisitor<Rule, Value>(setOf("target:issue")) {
    override fun visit(no: Value, ctx: VisitingContext): Rule {
        // The rule type is read first because it chooses which visitor handles the rest of the
        // object.
        val ruleType = no.getRequiredProperty(ctx.toFqn("ruleType"), "string", String::class.java)
        // Only the four listed kinds are passed on. For example, "onCreate" stops loading with a
        // localized error that names the rule and the rejected type.
        if (RULE_TYPES.contains(ruleType)) {
            // No path suffix is given, so qualified names inside the rule stay the same.
            return ctx.visit(ruleType, no) as Rule
        } else {
            throw constructException(
                ctx.ruleName, localizer.localizedMsg(
                    "RootVisitor.Unsupported_rule_type_{0}_Supported_types_are_stateless_stateMachine_action_scheduledAction",
                    ruleType
                )
            )
        }
    }
}
