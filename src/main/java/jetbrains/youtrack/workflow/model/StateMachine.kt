package jetbrains.youtrack.workflow.model

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.workflow.exceptions.AssertException
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.workflow.persistence.getFieldToApplicableStateMachine
import jetbrains.youtrack.workflow.scheduled.scheduledEventsQueue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/**
 * Manages the values of one custom field ([fieldName]) as states. With [typeFieldName] set, the
 * machine of the issue's type value in [childMachines] applies, this one otherwise.
 */
class StateMachine(name: String) : Rule(name) {
    var fieldName: String = ""
    var typeFieldName: String? = null
    val childMachines: MutableMap<String, StateMachine> = LinkedHashMap()
    val states: MutableMap<String, SimpleState> = LinkedHashMap()
    // the first state created becomes the initial one
    private val root = CompositeState(name, null)

    /**
     * The events users can send (not time events), of this machine and its per-type machines, by key.
     */
    val events: Map<String, Event>
        get() = (childMachines.values + this).flatMap { it.ownEvents().values }.associateBy { it.key }

    private fun ownEvents() = states.values.flatMap { it.transitions.keys }.filter { it !is TimeEvent }.associateBy { it.key }

    fun getOrCreateState(name: String): SimpleState = root.getState(true, 0, name)!!

    fun getState(create: Boolean, vararg path: String): State? = root.getState(create, 0, *path)

    private fun machineFor(issue: XdIssue): StateMachine =
        typeFieldName?.let { childMachines[valueName(issue.getFieldValue(it))] } ?: this

    private fun currentName(issue: XdIssue) = valueName(issue.getFieldValue(fieldName))

    fun loadState(context: EventContext): State? = loadState(context.issue.issue)

    private fun loadState(issue: XdIssue) = machineFor(issue).stateOf(currentName(issue))

    private fun stateOf(name: String?) = name?.let { states[it] ?: root.getState(false, 0, it) }

    /**
     * The transitions from the issue's current state (and its super-states) whose guards pass, by event.
     */
    fun getTransitions(context: EventContext): Map<Event, List<Transition>> = inScript(context) {
        val result = LinkedHashMap<Event, List<Transition>>()
        var state = loadState(context)
        while (state != null) {
            for ((event, transitions) in state.transitions) {
                if (event !in result) transitions.filter { it.matches(context) }.takeIf { it.isNotEmpty() }?.let { result[event] = it }
            }
            state = state.superState
        }
        result
    }

    fun getTransitions(issue: XdIssue) = getTransitions(EventContext(issue.entity, this))

    fun getLocalizedState(issue: Entity): String? = issue.toXd<XdIssue>().getFieldValue(fieldName)
        .let { (it as? XdLocalizableField)?.localizedName ?: valueName(it) }

    /**
     * Sends [event] to the issue's machine, then applies the collection changes its actions made.
     */
    fun handle(event: Event, issue: Entity) {
        val context = EventContext(issue, this)
        inScript(context) { handle(event, context) }
        context.applyIterableChanges()
    }

    fun handle(eventName: String, issue: Entity) = handle(Event(eventName), issue)

    override fun canReallyHandleEvent(event: Event, context: EventContext): Boolean {
        if (event != Event.BEFORE_FLUSH) return true
        val issue = context.issue.issue
        // only where the project has the field: an empty one gets the initial state, a changed one is checked
        return XdProjectCustomField.findProjectCustomField(fieldName, issue.project) != null &&
                (currentName(issue) == null || (issue.entity as TransientEntity).hasChanges(fieldName))
    }

    override fun doHandle(event: Event, context: EventContext): Boolean {
        val issue = context.issue.issue
        // a per-type machine only holds the states; this loaded machine runs them
        try {
            return when (event) {
                Event.PLAN_TIME_EVENTS -> planTimeEvents(issue).let { true }
                Event.TO_INITIAL, Event.BEFORE_FLUSH -> when {
                    currentName(issue) == null -> mutableListOf<Action>().let { move(context, machineFor(issue).root.enterToState(it), it) }
                    event == Event.BEFORE_FLUSH -> checkChange(context)
                    else -> false
                }
                else -> fire(event, context)
            }
        } catch (e: RuntimeException) {
            throw wrapRuntimeException(e, context)
        }
    }

    /**
     * A direct change of the field must follow a declared transition from the old value; its exit,
     * transition and enter actions then run. Moves made by this machine are not checked again.
     */
    private fun checkChange(context: EventContext): Boolean {
        val issue = context.issue.issue
        val current = currentName(issue)
        if (moves()[issue to fieldName] == current) return false
        val machine = machineFor(issue)
        val to = machine.stateOf(current)
        val from = machine.stateOf(valueName(issue.getOldFieldValue(fieldName)))
        val actions = mutableListOf<Action>()
        if (from != null) {
            val transition = generateSequence<State>(from) { it.superState }.flatMap { it.transitions.entries }
                .filter { it.key !is TimeEvent }.flatMap { it.value }.firstOrNull { it.target == to && to != null && it.matches(context) }
                ?: throw AssertException(issue, fqName, localizer.localizedMsg(
                    "StateMachine.Transition_from_{0}_to_{1}_is_not_allowed_for_field_{2}", from.name, current, fieldName))
            from.addAction(actions, from.exit)
            transition.action?.let { actions.add(it) }
        }
        return move(context, to?.enterToState(actions) ?: return false, actions)
    }

    /**
     * Follows the first matching transition for [event]; a time event of a state already left is ignored.
     */
    private fun fire(event: Event, context: EventContext): Boolean {
        val from = loadState(context)
        val actions = mutableListOf<Action>()
        val transition = from?.findTransition(event, context, actions) ?: if (event is TimeEvent) return false else throw AssertException(context.issue.issue, fqName,
            localizer.localizedMsg("StateMachine.Event_{0}_is_not_applicable_in_state_{1}", event.name, from?.name))
        transition.action?.let { actions.add(it) }
        return move(context, transition.target?.enterToState(actions) ?: from, actions)
    }

    /**
     * Sets the field to [target], runs [actions] (exits, transition action, enters), then plans the
     * time events of the new state.
     */
    private fun move(context: EventContext, target: State, actions: List<Action>): Boolean {
        val issue = context.issue.issue
        if (currentName(issue) != target.name) {
            issue.setFieldValue(fieldName, valueOf(issue, target.name))
        }
        moves()[issue to fieldName] = target.name
        profiled(this) { actions.forEach { it.action(context) } }
        planTimeEvents(issue)
        return true
    }

    private fun valueOf(issue: XdIssue, stateName: String): XdField =
        (XdProjectCustomField.findProjectCustomField(fieldName, issue.project) as? XdBundleProjectCustomField)
            ?.bundle?.getChildren()?.asSequence()?.firstOrNull { it.name == stateName }
            ?: throw IllegalStateException("Field $fieldName of project ${issue.project.name} has no value $stateName")

    private fun planTimeEvents(issue: XdIssue) = scheduledEventsQueue.plan(issue, fieldName,
        generateSequence<State>(loadState(issue)) { it.superState }.flatMap { it.transitions.keys }.filterIsInstance<TimeEvent>().toList())

    private fun <T> inScript(context: EventContext, block: () -> T): T = runInContext {
        scriptingContextHolder.set(context)
        try {
            block()
        } finally {
            scriptingContextHolder.remove()
        }
    }

    companion object {
        // the states the machines set in the current session, by issue and field
        private val sessionMoves = ThreadLocal<Pair<TransientStoreSession, MutableMap<Pair<XdIssue, String>, String>>>()

        private fun moves(): MutableMap<Pair<XdIssue, String>, String> {
            val session = DnqUtils.getCurrentTransientSession()
            return sessionMoves.get()?.takeIf { it.first === session }?.second
                ?: HashMap<Pair<XdIssue, String>, String>().also { sessionMoves.set(session to it) }
        }

        private fun valueName(value: Any?): String? = (value as? XdField)?.name ?: value?.toString()

        fun getStateMachine(project: XdProject, prototype: XdCustomFieldPrototype): StateMachine? =
            project.getFieldToApplicableStateMachine()[prototype.name.lowercase()]

        /**
         * The machine of the issue's project that can send [event] from the issue's current state.
         */
        fun getStateMachine(issue: XdIssue, event: Event): StateMachine? =
            issue.project.getFieldToApplicableStateMachine().values.firstOrNull { machine ->
                generateSequence<State>(machine.loadState(issue)) { it.superState }.any { event in it.transitions }
            }

        fun getStateMachine(field: XdProjectCustomField): StateMachine? = getStateMachine(field.project, field.prototype)

        /**
         * The machines whose per-type choice depends on the field.
         */
        fun getDependantStateMachines(field: XdProjectCustomField): Collection<StateMachine> =
            field.project.getFieldToApplicableStateMachine().values.filter { it.typeFieldName.equals(field.prototype.name, true) }

        fun handleEvent(issue: Entity, machines: Collection<StateMachine>, event: Event) = machines.forEach { it.handle(event, issue) }
    }
}
