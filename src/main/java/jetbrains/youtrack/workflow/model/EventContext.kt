/*
 * Holds what a workflow rule's script runs against for one issue: the issue wrapper, its project,
 * the rule's type requirements and whether the current change is silent. checkCondition and
 * require report failures by throwing workflow exceptions that carry the issue and the rule's full
 * name. A context built from another context shares its issue wrapper. It forwards iterable-change
 * tracking and mutable iterable wrappers to the outermost context, so changes made under several
 * rules collect in one place.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.exceptions.AssertException
import jetbrains.youtrack.api.workflow.exceptions.FieldRequiredException
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.AbstractObjectAwareContext
import jetbrains.youtrack.scripts.model.RequirementsContainer
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.IssueWrapper
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import jetbrains.youtrack.workflow.ext.eventIssueListener

open class EventContext : AbstractObjectAwareContext {
    @get:PluginSandbox
    lateinit var issue: IssueWrapper
    private val xdIssue: XdIssue
        get() = issue.issue
    private var empty: Boolean = false
    private var original: EventContext? = null

    protected open val disableHttpPropertyName: String = "jetbrains.youtrack.workflow.disableHttp"

    /**
     * This constructor leaves issue unset, and reading issue, project or toString before it is
     * assigned throws.
     */
    constructor(rule: Rule) : super(rule)

    constructor(issueWrapper: IssueWrapper, rule: Rule) : this(rule) {
        this.issue = issueWrapper
    }

    constructor(issue: Entity, rule: Rule) : this(rule) {
        // The raw entity is wrapped in an IssueWrapper bound to this context.
        this.issue = IssueWrapper(this, issue)
    }

    // always points at the outermost context, never at an intermediate copy
    constructor(original: EventContext, anotherRule: Rule) : this(original.issue, anotherRule) {
        this.original = original.original ?: original
    }

    open val isEmpty: Boolean
        get() = empty

    @PluginSandbox
    val isSilent: Boolean
        get() = eventIssueListener.currentMarkerAdded === silentApplyEventMarker

    @PluginSandbox
    val requirements: List<TypeRequirement>
        get() = (scriptingObject as RequirementsContainer).requirements

    public override fun toString(): String {
        return "Event context for issue: " + xdIssue.idReadable + " and rule: " + scriptingObject.fqName
    }

    open val project: XdProject
        get() = xdIssue.project

    override fun applyIterableChanges() {
        // When original is set, its call returns Unit rather than null, so the superclass call is
        // skipped and only the outermost context applies changes.
        original?.applyIterableChanges() ?: super.applyIterableChanges()
    }

    override fun getMutableIterableWrapper(self: Entity, valueResolver: PropertyValueResolver, iter: Iterable<Entity>): WorkflowSequence {
        // The fallback runs only when there is no original context.
        return original?.getMutableIterableWrapper(self, valueResolver, iter) ?: super.getMutableIterableWrapper(self, valueResolver, iter)
    }

    @Suppress("unused")
    open fun checkCondition(check: Boolean?, errorMessage: String?) {
        // A null check counts as a failure, just like false.
        if (check != true) {
            throw AssertException(issue.issue, scriptingObject.fqName, errorMessage)
        }
    }

    open fun require(entity: PersistentEntityWrapper, fieldName: String, message: String?) {
        // An empty collection counts as no value, so a multi-value field with nothing in it fails
        // the requirement.
        val value = entity.get(fieldName).let {
            if (it is Iterable<*> && it.isEmpty()) {
                null
            } else {
                it
            }
        }
        if (value == null) {
            // Without a message, the exception's own default text is used.
            throw if (message == null) {
                FieldRequiredException(issue.issue, scriptingObject.fqName, fieldName)
            } else {
                FieldRequiredException(issue.issue, scriptingObject.fqName, fieldName, message)
            }
        }
    }

}
