/*
 * Ties a workflow rule to a Quartz cron schedule. start registers a job whose data map holds this
 * rule and the job processor's executor, keyed by fqName and a group unique to this instance, and
 * stop deletes that same key, so both must be called on the same object. onCron runs as the
 * workflow user: it collects issues from every attached active project through the provider,
 * handles each one in its own transaction and then notifies the on-schedule rules listener.
 */
package jetbrains.youtrack.workflow.model

import java.util.TimeZone
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.runAs
import jetbrains.youtrack.scheduling.quartzJobProcessor
import jetbrains.youtrack.scripts.persistent.attachedActiveProjects
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.workflow.ext.eventIssueListener
import jetbrains.youtrack.workflow.ext.statelessOnScheduleRulesListener
import jetbrains.youtrack.workflow.persistent.XdWorkflowUser
import jetbrains.youtrack.workflow.scheduled.QuartzJobImpl
import jetbrains.youtrack.workflow.scheduled.triggerFactory
import kotlinx.dnq.query.toList
import org.quartz.JobBuilder
import org.quartz.JobKey

/**
 * Runs its action on schedule ([cronExp]) for every issue its provider finds in each project the
 * script is attached to, as the workflow user; [silent] runs mute the update notifications.
 */
class StatelessOnScheduleRule(name: String, event: Event) : StatelessRule(name, event) {
    /**
     * Must be set before start, since reading an unset lateinit property throws.
     */
    lateinit var cronExp: String
    var silent = false
    /**
     * Must be set through withIssuesProvider before onCron collects issues.
     */
    private lateinit var issuesProvider: IssuesProvider
    // unique per loaded object, so a reloaded rule never clashes with the one it replaces
    private val group = "workflow-" + System.identityHashCode(this)

    fun withIssuesProvider(provider: IssuesProvider) = apply { issuesProvider = provider }

    fun start() {
        val job = JobBuilder.newJob(QuartzJobImpl::class.java).withIdentity(fqName, group).build()
        job.jobDataMap[RULE_PARAM] = this
        job.jobDataMap[EXECUTOR_PARAM] = quartzJobProcessor.executor
        quartzJobProcessor.scheduler.scheduleJob(job, triggerFactory.createTrigger(name, fqName, group, cronExp, TimeZone.getDefault()))
    }

    fun stop() {
        quartzJobProcessor.scheduler.deleteJob(JobKey.jobKey(fqName, group))
    }

    /**
     * Each issue gets its own transaction: a failure is logged and rolls back that issue only.
     */
    fun onCron() {
        runAs(transactional { XdWorkflowUser.get() }) {
            // Issues are gathered in one transaction before any is handled, so a provider failure
            // ends the whole run before any issue is handled and before the listener is told.
            val issues = transactional { xdScript.attachedActiveProjects.flatMap(::issuesOf) }
            for (issue in issues) {
                try {
                    eventIssueListener.withMarker(if (silent) silentApplyEventMarker else null) {
                        // The removal check is needed because an issue can be removed between
                        // collection and handling.
                        transactional { if (!issue.isRemoved) handleIssue(issue) }
                    }
                } catch (e: Exception) {
                    logger.error(e) { "Rule $fqName failed on issue ${issue.entityId}" }
                }
            }
        }
        // Reached once collecting has succeeded, whatever happened to individual issues.
        statelessOnScheduleRulesListener.ruleHasExecuted(name)
    }

    private fun issuesOf(project: XdProject): List<XdIssue> = runInContext {
        val context = SearchExecutionContext(this, project)
        scriptingContextHolder.set(context)
        try {
            issuesProvider.getIssuesQuery(project).toList()
        } catch (e: RuntimeException) {
            // Provider failures are wrapped with the search context of that project.
            throw wrapRuntimeException(e, context)
        } finally {
            scriptingContextHolder.remove()
        }
    }

    private fun handleIssue(issue: XdIssue) {
        val context = EventContext(issue.entity, this)
        if (canHandleEvent(event, context)) {
            scriptingContextHolder.set(context)
            try {
                handle(event, context)
            } finally {
                scriptingContextHolder.remove()
            }
        }
        // Collection changes are applied even when the event or guard check rejected the issue.
        context.applyIterableChanges()
    }

    companion object {
        /**
         * Keys under which start stores the rule and the executor in the job data map.
         */
        const val RULE_PARAM = "rule"
        const val EXECUTOR_PARAM = "executor"
    }
}
