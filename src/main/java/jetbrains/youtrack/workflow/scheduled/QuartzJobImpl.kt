/*
 * Quartz job that reads a StatelessOnScheduleRule and an Executor from the job data map and passes
 * the rule's onCron call to that executor. If the executor is a QuartzExecutor and the current
 * thread is the Quartz job processor's dispatcher thread, the work runs in place. Otherwise it is
 * submitted through execute. In both paths, any Throwable from the rule is logged with the job key
 * and is not rethrown.
 */
package jetbrains.youtrack.workflow.scheduled

import java.util.concurrent.Executor

import jetbrains.youtrack.api.scheduling.QuartzExecutor
import jetbrains.youtrack.scheduling.quartzJobProcessor
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule

import mu.KLogging

import org.quartz.Job
import org.quartz.JobDetail
import org.quartz.JobExecutionContext
import org.quartz.JobKey

class QuartzJobImpl : Job {

    override fun execute(context: JobExecutionContext) {
        val jobDetail: JobDetail = context.jobDetail
        val jobDataMap = jobDetail.jobDataMap!!
        // Both map entries must be present with these exact types. A missing or mistyped entry
        // fails the cast before any work is handed off.
        val rule = jobDataMap[StatelessOnScheduleRule.RULE_PARAM] as StatelessOnScheduleRule
        val executor = jobDataMap[StatelessOnScheduleRule.EXECUTOR_PARAM] as Executor
        logger.debug("Quartz job added rule job [${jobDetail.key}] to executor")
        if (executor is QuartzExecutor && quartzJobProcessor.isDispatcherThread) {
            executor.executeInPlace {
                executeExceptionSafe(rule, jobDetail.key)
            }
        } else {
            executor.execute {
                executeExceptionSafe(rule, jobDetail.key)
            }
        }
    }

    private fun executeExceptionSafe(rule: StatelessOnScheduleRule, key: JobKey) {
        try {
            rule.onCron()
        } catch (t: Throwable) {
            logger.error("Job $key threw an unhandled Exception: ", t)
        }
    }

    companion object : KLogging()

}
