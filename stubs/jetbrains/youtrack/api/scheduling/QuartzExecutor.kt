// Stand-in for the host: an executor that can also run a Quartz job's work on the dispatcher thread itself.
package jetbrains.youtrack.api.scheduling

import java.util.concurrent.Executor

interface QuartzExecutor : Executor {
    fun executeInPlace(block: () -> Unit)
}
