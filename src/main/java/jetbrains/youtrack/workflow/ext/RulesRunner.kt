package jetbrains.youtrack.workflow.ext

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.entitystore.EntityId
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.workflow.configuration.AfterWorkflowListener
import jetbrains.youtrack.api.workflow.configuration.BeforeWorkflowListener
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.TransactionScopeContext
import jetbrains.youtrack.workflow.persistence.getAttachedApplicableRules

private const val MAX_ITER = 10

// Placeholder rule; it is never meant to handle events itself
fun createIterableChangesContainer(): Rule = object : Rule("iterableChangesContainer") {
    // Either handler throws NotImplementedError if called, so events must never be dispatched
    // here.
    override fun doHandle(event: Event, context: EventContext): Boolean = TODO()
    override fun canReallyHandleEvent(event: Event, context: EventContext): Boolean = TODO()
}

/**
 * Runs the on-change rules and state machines of the issues a session changed, before it is
 * flushed. Issues whose changes are new since the previous round (rules change issues too) get
 * another round, at most [MAX_ITER] in all, for the rules that have not acted on them yet. The
 * before/after workflow listeners are the host's markers; nothing is called on them.
 */
class RulesRunner(
    private val beforeWorkflowListeners: Set<BeforeWorkflowListener>,
    private val afterWorkflowListeners: Set<AfterWorkflowListener>,
    private val transactionChangesAnalyzers: Set<TransactionChangesAnalyzer>,
    private val isWorkflowEnabled: Boolean
) {
    val lastProcessedRules = HashMap<EntityId, MutableSet<Rule>>()
    val issue2project = HashMap<XdIssue, XdProject>()
    private val prepared = LinkedHashSet<XdIssue>()

    /**
     * The issue gets its rules run in the next round.
     */
    fun prepareIssue(issue: XdIssue) {
        prepared.add(issue)
    }

    fun run() {
        if (!isWorkflowEnabled) return
        val tracker = DnqUtils.getCurrentTransientSession().transientChangesTracker
        scriptingContextHolder.set(TransactionScopeContext(this))
        try {
            var seen = emptyMap<TransientEntity, Any>()
            for (round in 1..MAX_ITER) {
                val now = tracker.changedEntities.filter { !(it.isNew && it.isRemoved) }.associateWith { state(it) }
                val issues = LinkedHashSet(prepared)
                prepared.clear()
                now.forEach { (entity, state) -> if (seen[entity] != state) issues += affectedIssues(entity) }
                seen = now
                if (issues.isEmpty()) break
                issues.filter { !it.isRemoved }.forEach(::runRules)
            }
        } finally {
            scriptingContextHolder.remove()
        }
    }

    private fun state(entity: TransientEntity): Any = entity.isRemoved to entity.changedNames.associateWith {
        entity.getProperty(it) ?: entity.getLink(it) ?: entity.getLinks(it).toList().ifEmpty { null } ?: entity.getBlobString(it)
    }

    private fun affectedIssues(entity: TransientEntity): Set<XdIssue> {
        val type = if (entity.isRemoved) EntityChangeType.REMOVE else if (entity.isNew) EntityChangeType.ADD else EntityChangeType.UPDATE
        val change = TransientEntityChange(entity, type)
        return transactionChangesAnalyzers.filter { it.isApplicableTo(change) }.flatMapTo(LinkedHashSet()) { it.getAffectedIssues(change) }
    }

    /**
     * Every rule of the issue's project gets a copy of one outer context, so their collection
     * changes are applied together at the end.
     */
    private fun runRules(issue: XdIssue) {
        issue2project.getOrPut(issue) { issue.project }
        val context = EventContext(issue.entity, createIterableChangesContainer())
        for (rule in issue.project.getAttachedApplicableRules()) {
            // an on-change rule acts once per issue; state machines check every new change
            if (rule !is StateMachine && lastProcessedRules[issue.entityId]?.contains(rule) == true) continue
            val ruleContext = EventContext(context, rule)
            if (rule.canHandleEvent(Event.BEFORE_FLUSH, ruleContext)) {
                lastProcessedRules.getOrPut(issue.entityId) { LinkedHashSet() }.add(rule)
                scriptingContextHolder.set(ruleContext)
                try {
                    rule.handle(Event.BEFORE_FLUSH, ruleContext)
                } finally {
                    scriptingContextHolder.remove()
                }
            }
        }
        context.applyIterableChanges()
    }
}
