// Stand-in for the host: jobs and a timer-backed job processor.
package jetbrains.exodus.core.execution

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

abstract class Job {
    abstract fun execute()
}

/** Runs queued jobs on one daemon thread; queueing a job that is already queued moves it to the new time. */
open class JobProcessor(name: String = "job-processor") {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, name).apply { isDaemon = true } }
    private val queued = ConcurrentHashMap<Job, ScheduledFuture<*>>()

    fun queue(job: Job): Job? = queueIn(job, 0)

    fun queueIn(job: Job, delayMs: Long): Job? = queueAt(job, System.currentTimeMillis() + delayMs)

    fun queueAt(job: Job, time: Long): Job? {
        queued.remove(job)?.cancel(false)
        queued[job] = executor.schedule({
            queued.remove(job)
            try {
                job.execute()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }, maxOf(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
        return job
    }

    fun finish() = executor.shutdownNow()
}
