/*
 * Flags an action rule whose event name repeats that of an older applicable action rule in the
 * project, returning at most one problem, which names the older rule rather than the checked one.
 */
package jetbrains.youtrack.workflow.check

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.ApplicabilityCheck
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.model.ScriptingObject
import jetbrains.youtrack.workflow.model.StatelessActionRule
import jetbrains.youtrack.workflow.persistence.getApplicableActionRulesTill
import org.springframework.stereotype.Service

@Service("actionRuleUniquenessCheck")
class ActionRuleUniquenessCheck : ApplicabilityCheck {

    override fun check(project: XdProject, scriptingObject: ScriptingObject): List<ValidationProblem> {
        if (scriptingObject !is StatelessActionRule)
            return emptyList()

        // Strict > on update time means a rule never conflicts with itself and equal timestamps
        // raise nothing; find stops at the first match.
        val conflictingRuleOlder: StatelessActionRule? = project
                .getApplicableActionRulesTill(scriptingObject)
                .find { it -> conflictsWith(scriptingObject, it) && isNewerThan(scriptingObject, it) }

        return conflictingRuleOlder?.let { listOf(ActionNameIsNotUniqueProblem(it)) } ?: emptyList()
    }

    private fun conflictsWith(thisRule: StatelessActionRule, anotherRule: StatelessActionRule): Boolean =
            thisRule.event.name == anotherRule.event.name

    /**
     * Compares the update times of the scripts holding the rules, not of the rules themselves.
     */
    private fun isNewerThan(thisRule: StatelessActionRule, anotherRule: StatelessActionRule): Boolean =
            thisRule.xdScript.updated > anotherRule.xdScript.updated
}
