/*
 * Validation problem naming another action rule whose event name the checked rule repeats.
 */
package jetbrains.youtrack.workflow.check

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.workflow.model.StatelessActionRule

class ActionNameIsNotUniqueProblem
(private val conflictingRule: StatelessActionRule) : ValidationProblem() {

    // E.g. a rule named "log" gives key "action_log".
    override val problemKey: String
        get() = "action_" + conflictingRule.name

    override val global: Boolean
        get() = true

    // Built once at construction; problemKey is recomputed per access.
    override val message: String =
            localizer.localizedMsg(
                    "ActionNameIsNotUniqueProblem.Action_rule_cant_have_same_event_name_as_another_action_rule_{0}",
                    conflictingRule.fqName)
}
