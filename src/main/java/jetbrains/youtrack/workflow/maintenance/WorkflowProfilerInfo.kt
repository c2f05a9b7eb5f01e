/*
 * Singleton REST entity carrying one profiling flag; canAccess always returns true.
 */
package jetbrains.youtrack.workflow.maintenance

import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.util.SingletonEntity

@RestInternal
class WorkflowProfilerInfo : SingletonEntity() {
    override fun canAccess() = true
    var profiling: Boolean by boolean()
}
