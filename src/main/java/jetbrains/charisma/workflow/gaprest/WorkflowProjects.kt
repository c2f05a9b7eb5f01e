/*
 * Presents a workflow's attached projects as a mutable collection of Project wrappers backed by
 * the database. Every read rebuilds the list from the workflow's stored projects, so size,
 * iteration and membership checks reflect the current state, while add and remove write through by
 * attaching the workflow or deleting rule usages.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.projects
import jetbrains.youtrack.scripts.persistent.usages
import kotlinx.dnq.query.asSequence

/**
 * The projects a workflow is attached to. Adding a project attaches every rule of the workflow to
 * it, removing one detaches them all.
 */
class WorkflowProjects(private val workflow: Workflow) : AbstractMutableCollection<Project>() {
    private val projects get() = workflow.xdEntity.projects.map { XodusDatabase.wrap(Project::class.java, it.entity) }

    override val size: Int get() = projects.size

    /**
     * Iterates over a snapshot copy of the list.
     */
    override fun iterator(): MutableIterator<Project> = projects.toMutableList().iterator()

    override fun add(element: Project): Boolean {
        if (element in projects) return false
        workflow.xdEntity.attach(element.xdEntity)
        return true
    }

    override fun remove(element: Project): Boolean {
        // Gathers the usages of every rule in that project before deleting any; returns true only
        // if at least one existed.
        val usages = workflow.xdEntity.rules.asSequence().flatMap { it.usages }.filter { it.project == element.xdEntity }.toList()
        usages.forEach { it.delete() }
        return usages.isNotEmpty()
    }
}
