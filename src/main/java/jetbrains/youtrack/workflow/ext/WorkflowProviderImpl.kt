/*
 * Attaches to a given project every script package flagged for auto-attach that has neither a
 * model link nor a model blob.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.workflow.WorkflowProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.scripts.persistent.attach

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter

import org.springframework.stereotype.Service

@Service
class WorkflowProviderImpl : WorkflowProvider {
    override fun attachAutoAttachedWorkflows(project: XdProject) {
        // The autoAttach condition runs as a query; the model check runs per package in memory on
        // the raw entity.
        XdScriptPackage.filter { it.autoAttach eq true }
                .asSequence()
                // only packages without a model are attached
                .filter { it.entity.getLink("model") == null && it.entity.getBlobString("model") == null }
                .forEach {
                    it.attach(project)
                }
    }
}
