// Stand-in for the host: the Quartz scheduler of the application and its executor.
package jetbrains.youtrack.scheduling

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import jetbrains.youtrack.api.scheduling.QuartzExecutor
import org.quartz.Scheduler
import org.quartz.impl.StdSchedulerFactory

object quartzJobProcessor {
    private var current: Scheduler? = null
    private var pool: ExecutorService? = null

    /** The started scheduler (Quartz defaults: worker threads named `<scheduler>_Worker-<n>`). */
    val scheduler: Scheduler
        @Synchronized get() = current?.takeUnless { it.isShutdown }
            ?: StdSchedulerFactory.getDefaultScheduler().also { it.start(); current = it }

    /** True on a worker thread of [scheduler]. */
    val isDispatcherThread: Boolean
        get() = current?.let { Thread.currentThread().name.startsWith(it.schedulerName + "_Worker-") } == true

    /** Runs work on a pool thread, or in place on the dispatcher thread when asked. */
    val executor: QuartzExecutor = object : QuartzExecutor {
        override fun execute(command: Runnable) = synchronized(this@quartzJobProcessor) {
            pool?.takeUnless { it.isShutdown } ?: Executors.newCachedThreadPool().also { pool = it }
        }.execute(command)

        override fun executeInPlace(block: () -> Unit) = block()
    }

    @Synchronized
    fun shutdown() {
        current?.shutdown(true)
        current = null
        pool?.shutdownNow()
        pool = null
    }
}
