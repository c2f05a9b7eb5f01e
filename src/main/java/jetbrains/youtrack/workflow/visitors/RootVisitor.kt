/*
 * Visits the exported module value, registered under the "$root$" key. It returns null when there
 * is no rule export. It throws if the export is not an object or names an unsupported target.
 * Otherwise it hands the rule object to the visitor keyed "target:<target>".
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.workflow.model.Rule
import org.graalvm.polyglot.Value

class RootVisitor : ObjectVisitor<Rule, Value>(setOf("\$root\$")) {
    override fun visit(o: Value, ctx: VisitingContext): Rule? {
        val no = getProperty(o, "rule", "Object", Any::class.java) ?: return null
        if (no !is Value) {
            throw constructException(
                    ctx.ruleName,
                    localizer.localizedMsg("WorkflowRuleConstructor.Rule_should_export_a_property_called_rule_see_workflow_documentation_for_details")
            )
        }

        // Lowercasing makes the target check case-insensitive: "Issue" becomes "issue", so the
        // rule is dispatched to "target:issue".
        val target = getRequiredProperty(no, ctx.toFqn("target"), "string", String::class.java).lowercase()
        if (!TARGETS.contains(target)) {
            throw LocalizedLogicException(
                    LocalizationObject(
                            "RootVisitor.Unsupported_target_{0}_Supported_targets_are{1}_case_insensitive",
                            target,
                            TARGETS.joinToString()
                    )
            )
        }
        return ctx.visit("target:$target", no) as Rule
    }

    companion object {
        /**
         * "issue" is the only accepted target, so every rule returned here comes from the
         * "target:issue" visitor.
         */
        private val TARGETS = setOf("issue")
    }
}
