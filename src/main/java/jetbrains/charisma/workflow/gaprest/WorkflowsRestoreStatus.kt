package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import kotlinx.dnq.query.asSequence

/**
 * Which predefined workflows (packages named "@jetbrains/...") are in place.
 */
class WorkflowsRestoreStatus : Entity() {
    val restoredWorkflows: List<String>
        get() = XdScriptPackage.all().asSequence().map { it.name }.filter { it.startsWith("@jetbrains/") }.sorted().toList()
}
