package jetbrains.youtrack.workflow.persistence

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.loadedScriptingObjectsLocal
import jetbrains.youtrack.scripts.persistent.getScriptUsages
import jetbrains.youtrack.scripts.persistent.scriptingObject
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.StatelessActionRule

/**
 * The loaded rules of the scripts attached to and enabled in the project, in attachment order.
 */
internal fun XdProject.getAttachedRules(): List<Rule> =
    getScriptUsages(this).filter { it.enabled }.mapNotNull { it.script.scriptingObject as? Rule }

/**
 * Attached rules whose requirements and checks pass in the project.
 */
internal fun XdProject.getAttachedApplicableRules(): List<Rule> =
    getAttachedRules().filter { loadedScriptingObjectsLocal.isApplicable(this, it.xdScript) }

fun XdProject.getAttachedApplicableActionRules(): Iterable<StatelessActionRule> =
    getAttachedApplicableRules().filterIsInstance<StatelessActionRule>()

/**
 * The applicable action rules that come before [rule] in update order (ties by name). The
 * applicability of each looks only at rules before it, so checks never recurse back to [rule].
 */
fun XdProject.getApplicableActionRulesTill(rule: StatelessActionRule): Iterable<StatelessActionRule> {
    val order = compareBy<StatelessActionRule>({ it.xdScript.updated }, { it.fqName })
    return getAttachedRules().filterIsInstance<StatelessActionRule>()
        .filter { order.compare(it, rule) < 0 && loadedScriptingObjectsLocal.isApplicable(this, it.xdScript) }
}

/**
 * The applicable state machines of the project by the lower-cased name of the field they manage.
 */
fun XdProject.getFieldToApplicableStateMachine(): Map<String, StateMachine> =
    getAttachedApplicableRules().filterIsInstance<StateMachine>().associateBy { it.fieldName.lowercase() }
