/*
 * Builds a scheduled rule from a JavaScript rule object. createRule supplies a
 * StatelessOnScheduleRule bound to Event.CRON. visit takes the rule from the base visitor and adds
 * the required cron expression, the optional notification muting flag and an issue provider built
 * from the required search property.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.IssuesProvider
import jetbrains.youtrack.workflow.model.SearchBasedIssueProvider
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule
import jetbrains.youtrack.workflow.model.StatelessRule
import org.graalvm.polyglot.Value

class OnScheduleRuleVisitor : StatelessRuleVisitor("onSchedule") {

    override fun createRule(jsRule: Value, ctx: VisitingContext): StatelessRule {
        return StatelessOnScheduleRule(ctx.ruleName, Event.CRON)
    }

    override fun visit(jsRule: Value, ctx: VisitingContext): StatelessRule {
        // The cast holds only if the base visit returns the rule produced by createRule.
        val rule = super.visit(jsRule, ctx) as StatelessOnScheduleRule
        rule.cronExp = getRequiredProperty(jsRule, ctx.toFqn("cron"), "string", String::class.java)
        // If muteUpdateNotifications is absent, the rule is not silent.
        rule.silent = getProperty(jsRule, "muteUpdateNotifications", "boolean", Boolean::class.java) ?: false
        // Unlike cron, the search property is read without ctx.toFqn.
        rule.withIssuesProvider(findIssueProvider(rule, jsRule))
        return rule
    }

    private fun findIssueProvider(rule: StatelessOnScheduleRule, no: Value): IssuesProvider {
        // search may be a query string or a function, so both Java classes are accepted and each
        // form gets its own SearchBasedIssueProvider constructor.
        val search = getRequiredProperty(no, "search", "string|function", String::class.java, Value::class.java)
        return if (search is String) {
            SearchBasedIssueProvider(search)
        } else {
            SearchBasedIssueProvider(search as Value)
        }
    }
}
