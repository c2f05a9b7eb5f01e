/*
 * Runs workflow rules inside each store flush and blocks re-entry per thread. Once `changed()` has
 * registered it as a store session listener, `beforeFlushBeforeConstraints` builds a `RulesRunner`
 * from the injected listeners and analyzers and runs it. It then keeps the runner's processed
 * rules for `getLastProcessedRules`. A per-thread session marker is set before the runner starts
 * and cleared after the flush, after a constraint failure, or when the runner throws. Threads can
 * opt out of workflow through `addIgnoreThread` and `removeIgnoreThread`.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.charisma.main.SingleElementApplicationStateListener
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.api.workflow.configuration.AfterWorkflowListener
import jetbrains.youtrack.api.workflow.configuration.BeforeWorkflowListener
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.api.workflow.configuration.WorkflowIssueListener
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issueNumberProvider
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.persistence.getFieldToApplicableStateMachine

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("workflowIssueListener")
class WorkflowIssueListenerImpl : SingleElementApplicationStateListener(ApplicationState.APP_LIFECYCLE_START), WorkflowIssueListener, TransientStoreSessionListener {

    /**
     * Private sentinel stored in the thread-local; a thread counts as ignored only when it holds
     * this exact object.
     */
    private val ignoreFlag = Any()

    @Autowired
    lateinit var transactionChangesAnalyzers: Set<TransactionChangesAnalyzer>
    @Autowired
    lateinit var beforeWorkflowListeners: Set<BeforeWorkflowListener>
    @Autowired
    lateinit var afterWorkflowListeners: Set<AfterWorkflowListener>

    private val ignoreThreads = ThreadLocal<Any>()
    private val threadCurrentSession = ThreadLocal<TransientStoreSession>()
    /**
     * Not thread-local: each successful run replaces the whole map, so it reflects the most recent
     * run on any thread. Being lateinit, it throws if read before the first run.
     */
    private lateinit var lastProcessedRules: Map<EntityId, Set<Rule>>

    private val isIgnoreThread: Boolean
        get() = ignoreThreads.get() == ignoreFlag

    /**
     * Workflow runs only when neither the rule engine's own ignore flag nor this listener's flag
     * is set for the current thread.
     */
    private val isWorkflowEnabled: Boolean
        get() = !ruleEngine.isIgnoreThread && !isIgnoreThread

    override fun afterConstraintsFail(session: TransientStoreSession, exceptions: Set<DataIntegrityViolationException>) {
        threadCurrentSession.remove()
    }

    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        // Re-entry guard: if this thread is already running rules for this same session, a nested
        // flush skips them.
        if (threadCurrentSession.get() == session)
            return

        // Enablement is taken from the flushing thread at this moment, so an ignore flag set
        // earlier on that thread disables the rules for this flush.
        val rulesRunner = RulesRunner(beforeWorkflowListeners, afterWorkflowListeners, transactionChangesAnalyzers, isWorkflowEnabled)
        try {
            threadCurrentSession.set(session)
            rulesRunner.run()

            lastProcessedRules = rulesRunner.lastProcessedRules
        } catch (t: Throwable) {
            // On failure, reverts issue numbering once per distinct project found in the runner's
            // `issue2project` values.
            for (project in rulesRunner.issue2project.values.distinct()) {
                issueNumberProvider.tryRevert(project)
            }
            threadCurrentSession.remove()
            // Rethrows so the flush itself fails after the cleanup.
            throw t
        }
    }

    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        threadCurrentSession.remove()
    }

    override fun planStatemachineTimeEvents(issue: XdIssue) {
        // Sends `PLAN_TIME_EVENTS` to every state machine the issue's project reports as
        // applicable to its fields.
        StateMachine.handleEvent(issue.entity, issue.project.getFieldToApplicableStateMachine().values, Event.PLAN_TIME_EVENTS)
    }

    override fun addIgnoreThread() {
        ignoreThreads.set(ignoreFlag)
    }

    override fun removeIgnoreThread() {
        ignoreThreads.remove()
    }

    /**
     * Returns rule names sorted alphabetically; an issue with no recorded rules gives an empty
     * list.
     */
    fun getLastProcessedRules(issueId: EntityId): Iterable<String> = lastProcessedRules[issueId]?.map { it.name }?.sortedBy { it } ?: listOf()

    /**
     * Adds this object to the store's listeners; until then none of the flush callbacks above are
     * invoked.
     */
    override fun changed() {
        transientEntityStore.addListener(this)
    }
}
