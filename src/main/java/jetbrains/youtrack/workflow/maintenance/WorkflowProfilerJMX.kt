/*
 * Exposes the workflow profiler as JMX operations. Start, dump and stop each delegate to the
 * injected WorkflowProfiler. The dump is written to a file in the log directory rather than
 * returned to the caller.
 */
package jetbrains.youtrack.workflow.maintenance

import java.io.File

import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.core.annotations.LocalScoped

import mu.KLogging

import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component

import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@ManagedResource
@Component("WorkflowCPUProfiler")
@LocalScoped
class WorkflowProfilerJMX(val workflowProfiler: WorkflowProfiler) : ContainerAware {
    override val container: BeanContainer = WebLocalScope.getContainer()

    @ManagedOperation
    fun startProfiling() {
        workflowProfiler.startProfiling()
    }

    @ManagedOperation
    fun dump() {
        // The directory comes from a system property. The file name comes from the profiler, and
        // the file is created if it is missing.
        val logsLocation = File(System.getProperty("jetbrains.youtrack.logDir"))

        val file = File(logsLocation, workflowProfiler.getFileName()).apply {
            if (!exists()) createNewFile()
        }

        // writeText replaces any earlier content, so the file holds only the latest dump.
        file.writeText(workflowProfiler.dump())
    }

    @ManagedOperation
    fun stop(clear: Boolean?) {
        workflowProfiler.stop(clear)
    }

    companion object: KLogging()
}
