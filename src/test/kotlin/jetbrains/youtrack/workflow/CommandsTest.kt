/*
 * Drives workflow commands and the host's state machine hooks through small script packages
 * attached to fresh projects. A shared state machine on the State field and an action builder feed
 * the project helper, which imports the scripts as one package. Other helpers read State and the
 * summary back in transactions. Tests cover the state machine provider and field plugins, per-type
 * machines, how commands parse events and actions, refused commands, rule reloads, localized
 * command names and the issue actions providers.
 */
package jetbrains.youtrack.workflow

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Locale
import javax.ws.rs.BadRequestException
import jetbrains.charisma.customfields.common.issueCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.rest.projectCustomField
import jetbrains.charisma.persistent.GapContext
import jetbrains.charisma.workflow.plugin.WorkflowProjectCustomFieldPlugin
import jetbrains.charisma.workflow.statemachine.StateMachineIssueCustomField
import jetbrains.gap.resource.Json
import jetbrains.youtrack.api.plugin.issueActionsProviders
import jetbrains.youtrack.api.workflow.exceptions.AssertException
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.host.applyCommand
import jetbrains.youtrack.host.changeLocale
import jetbrains.youtrack.host.customFieldPlugin
import jetbrains.youtrack.host.postProcess
import jetbrains.youtrack.host.stateMachineProvider
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.scripts.persistent.attach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CommandsTest {
    private val h = "var entities = require('@jetbrains/youtrack-scripting-api/entities');\n"

    /**
     * Open moves by start to In Progress, or by the timed later to Fixed. In Progress moves by fix
     * to Fixed, or by hold back to Open when the summary is hold. Fixed moves by reopen to Open.
     */
    private val machine = "${h}exports.rule = entities.Issue.stateMachine({title: 'sm', fieldName: 'State', states: {" +
        "Open: {initial: true, transitions: {start: {targetState: 'In Progress'}, later: {targetState: 'Fixed', after: 86400000}}}, " +
        "'In Progress': {transitions: {fix: {targetState: 'Fixed'}, hold: {guard: function(ctx) { return ctx.issue.summary === 'hold'; }, targetState: 'Open'}}}, " +
        "Fixed: {transitions: {reopen: {targetState: 'Open'}}}}});"

    /** An action rule: [command] sets the summary to [to] where [guard] holds. */
    private fun action(command: String, to: String, guard: String = "true") = "${h}exports.rule = entities.Issue.action({title: '$command', " +
        "command: '$command', guard: function(ctx) { return $guard; }, action: function(ctx) { ctx.issue.summary = '$to'; }});"

    /** A project with the field State and the package [key] of [scripts] attached. */
    private fun project(key: String, vararg scripts: Pair<String, String>, fields: Array<Pair<String, List<String>>> = emptyArray()): XdProject {
        // Name and key are the same. With key T3A and script sm, the package is t3-t3a and the
        // machine is named t3-t3a/sm.
        val p = projectWithFields(key, key, "State" to listOf("Open", "In Progress", "Fixed"), *fields)
        val pkg = importPackage("t3-${key.lowercase()}", zip(*scripts.map { (n, s) -> "$n.js" to s }.toTypedArray()))
        transactional { pkg.attach(p) }
        return p
    }

    private fun issue(p: XdProject, summary: String = "s") = transactional { XdIssue.new { project = p; this.summary = summary } }
    /**
     * Reads the name of the State value; the cast fails if State is empty.
     */
    private fun state(i: XdIssue) = transactional { (i.getFieldValue("State") as XdField).name }
    private fun summary(i: XdIssue) = transactional { i.summary }
    /**
     * It is read only inside transactional blocks below.
     */
    private val stateProto get() = XdCustomFieldPrototype.findByName("State")!!
    private fun field(p: XdProject, name: String = "State") = XdProjectCustomField.findProjectCustomField(name, p)!!

    @Test
    fun `host state machine calls - provider, issue field events and transitions, project field plugin`() {
        val p = project("T3A", "sm" to machine)
        val i = issue(p)
        transactional {
            val sp = stateMachineProvider
            assertTrue(sp.hasStateMachine(p, stateProto))
            assertEquals("t3-t3a/sm", sp.getStateMachineName(p, stateProto))
            assertEquals("Open", sp.getLocalizedState(i, stateProto))
            assertEquals("start", sp.getStateMachineEventToMove(i, stateProto, p.value("State", "In Progress")))
            // From Open, Fixed is reached only by the timed later, which is not offered as an
            // event to move.
            assertNull(sp.getStateMachineEventToMove(i, stateProto, p.value("State", "Fixed")))
            // No event leads from Open to Fixed, so the next candidate, In Progress, is reached by
            // start, and the message lambda is never used.
            sp.setValueWithStateMachine(i, stateProto, listOf(p.value("State", "Fixed"), p.value("State", "In Progress"))) { "no" }
        }
        assertEquals("In Progress", state(i))
        val f = transactional { postProcess(issueCustomField(i, field(p))) }
        assertTrue(f is StateMachineIssueCustomField)
        f as StateMachineIssueCustomField
        transactional {
            // From In Progress, hold is missing because its guard needs the summary hold, and this
            // issue's summary is s.
            assertEquals(listOf("fix" to "Fixed"), f.possibleEvents.map { it.id to it.presentation })
            // Transition ids read from-event-to, and the timed later is not among them.
            assertEquals(listOf("Open-start-In Progress", "In Progress-fix-Fixed", "In Progress-hold-Open", "Fixed-reopen-Open"), f.allTransitions.map { it.id })
            // Sending event fix through a JSON update moves the issue and records the command
            // State fix.
            f.updateFrom(Json.read(ObjectMapper().readTree("""{"event": {"id": "fix"}}"""), StateMachineIssueCustomField::class.java))
        }
        assertEquals("Fixed", state(i))
        assertEquals("State fix", GapContext.value.moveCommands.last().second)
        val plugin = transactional { customFieldPlugin(projectCustomField(field(p))) as WorkflowProjectCustomFieldPlugin }
        transactional {
            assertTrue(plugin.hasStateMachine)
            assertEquals("t3-t3a/sm", plugin.stateMachine!!.id)
            // No machine depends on State's values.
            assertEquals(emptyList<Any>(), plugin.dependentStateMachines)
        }
    }

    @Test
    fun `a value no transition reaches is refused with the caller's message, a field without machine is not post-processed`() {
        val p = project("T3B", "sm" to machine, fields = arrayOf("Priority" to listOf("Low", "High")))
        val i = issue(p)
        val e = assertThrows<BadRequestException> {
            // No event from Open reaches Fixed, so the caller's message becomes the
            // BadRequestException text and the state stays Open.
            transactional { stateMachineProvider.setValueWithStateMachine(i, stateProto, listOf(p.value("State", "Fixed"))) { "cannot move" } }
        }
        assertEquals("cannot move", e.message)
        assertEquals("Open", state(i))
        transactional {
            // Setting the current value needs no event and raises nothing.
            stateMachineProvider.setValueWithStateMachine(i, stateProto, listOf(p.value("State", "Open"))) { "already there" }
            val prio = issueCustomField(i, field(p, "Priority"))
            // A field without a machine comes back as the same instance.
            assertSame(prio, postProcess(prio))
            assertFalse(stateMachineProvider.hasStateMachine(p, XdCustomFieldPrototype.findByName("Priority")!!))
            assertNull((customFieldPlugin(projectCustomField(field(p, "Priority"))) as WorkflowProjectCustomFieldPlugin).stateMachine)
        }
    }

    @Test
    fun `per-type machines - the type field's values list their dependent machines`() {
        // Bug issues use the alternative machine, whose event to Done is close; other types use
        // the default machine, whose event is finish.
        val tm = "${h}exports.rule = entities.Issue.stateMachine({title: 'Stages', stateFieldName: 'Stage', typeFieldName: 'Type', " +
            "defaultMachine: {New: {initial: true, transitions: {finish: {targetState: 'Done'}}}, Done: {transitions: {}}}, " +
            "alternativeMachines: {Bug: {New: {initial: true, transitions: {close: {targetState: 'Done'}}}, Done: {transitions: {}}}}});"
        val p = project("T3C", "tm" to tm, fields = arrayOf("Type" to listOf("Bug", "Task"), "Stage" to listOf("New", "Done")))
        val bug = transactional { XdIssue.new { project = p; summary = "b"; setFieldValue("Type", p.value("Type", "Bug")) } }
        transactional {
            val type = customFieldPlugin(projectCustomField(field(p, "Type"))) as WorkflowProjectCustomFieldPlugin
            assertFalse(type.hasStateMachine)
            assertEquals(listOf("t3-t3c/tm"), type.dependentStateMachines.map { it.id })
            // Only Bug has its own machine, so it is the only Type value listed.
            assertEquals(listOf("Bug"), type.valuesWithDependentStateMachines!!.map { it.element.name })
            assertTrue((customFieldPlugin(projectCustomField(field(p, "Stage"))) as WorkflowProjectCustomFieldPlugin).hasStateMachine)
            assertEquals("close", stateMachineProvider.getStateMachineEventToMove(bug, XdCustomFieldPrototype.findByName("Stage")!!, p.value("Stage", "Done")))
        }
    }

    @Test
    fun `commands send state machine events and run actions`() {
        val p = project("T3D", "sm" to machine, "bump" to action("bump", "bumped"))
        val i = issue(p)
        // A command may name the field before the event, or give the bare event alone.
        applyCommand(i, "State start")
        applyCommand(i, "fix")
        assertEquals("Fixed", state(i))
        applyCommand(i, "bump")
        assertEquals("bumped", summary(i))
        // action bump runs the action again, and the reopen that follows in the same command moves
        // Fixed to Open.
        applyCommand(i, "action bump reopen")
        assertEquals("Open", state(i))
    }

    @Test
    fun `commands not offered - failing guard, action through a state field, user who can not update, event out of state`() {
        val p = project("T3E", "sm" to machine, "a" to action("go far", "went", "ctx.issue.summary !== 'stay'"))
        val i = issue(p, "stay")
        // A failing guard leaves the command unrecognized: applyCommand throws
        // IllegalArgumentException and nothing changes.
        assertThrows<IllegalArgumentException> { applyCommand(i, "go far") }
        assertEquals("stay", summary(i))
        transactional { i.summary = "move" }
        // An action cannot be given through a state field.
        assertThrows<IllegalArgumentException> { applyCommand(i, "State go far") }
        // Nor is the action offered to a user who cannot update the issue.
        assertThrows<IllegalArgumentException> { applyCommand(i, "go far", transactional { XdUser.new { login = "t3guest" } }) }
        applyCommand(i, "go far")
        assertEquals("went", summary(i))
        // With the field named, an inapplicable event fails with an AssertException; the bare
        // event below is accepted and leaves the state as it was.
        val e = assertThrows<AssertException> { applyCommand(i, "State fix") }
        assertTrue(e.message!!.contains("Event fix is not applicable in state Open"), e.message)
        applyCommand(i, "fix")
        assertEquals("Open", state(i))
    }

    @Test
    fun `commands follow rule reloads - new events offered, dropped ones not, another machine's same event kept`() {
        fun sm(go: String, back: String) = "${h}exports.rule = entities.Issue.stateMachine({title: 'sm', fieldName: 'State', states: {" +
            "Open: {initial: true, transitions: {$go: {targetState: 'Fixed'}}}, Fixed: {transitions: {$back: {targetState: 'Open'}}}}});"
        val p = project("T3I", "sm" to sm("t3go", "t3old"))
        val q = project("T3J", "sm" to sm("t3go", "t3back"))
        val (i, j) = listOf(p, q).map { issue(it) }
        // Re-importing t3-t3i replaces its events, adding t3new and dropping t3old. t3go of the
        // t3-t3j machine in the other project must still work.
        importPackage("t3-t3i", zip("sm.js" to sm("t3new", "t3old2")))
        applyCommand(j, "t3go")
        applyCommand(i, "t3new")
        assertEquals(listOf("Fixed", "Fixed"), listOf(i, j).map { state(it) })
        assertThrows<IllegalArgumentException> { applyCommand(i, "t3old") }
    }

    @Test
    fun `an action command that is a localization id answers to its name in the new locale`() {
        // The command string is a localization key, so the command answers to its localized name
        // rather than to the key.
        val p = project("T3F", "a" to action("EventCommandExecutor.Send_action", "sent"))
        val i = issue(p)
        try {
            changeLocale(Locale.ENGLISH, Locale.GERMAN)
            // In German, the English name is refused and the German one works; finally restores
            // English.
            assertThrows<IllegalArgumentException> { applyCommand(i, "Send action") }
            applyCommand(i, "Aktion senden")
            assertEquals("sent", summary(i))
        } finally {
            changeLocale(Locale.GERMAN, Locale.ENGLISH)
        }
        transactional { i.summary = "s" }
        // Back in English, a lower-case name still matches.
        applyCommand(i, "send action")
        assertEquals("sent", summary(i))
    }

    @Test
    fun `issue actions - a project's action rules, guard decides applicability, execute runs the action`() {
        val p = project("T3G", "a" to action("t3 up", "up", "ctx.issue.summary !== 'no'"), "sm" to machine)
        val yes = issue(p)
        val no = issue(p, "no")
        transactional {
            val all = issueActionsProviders.getAllActions(listOf(p)).toList()
            // Only the action rule is listed, not the state machine, and its command carries the
            // prefix action.
            assertEquals(listOf("t3 up" to "action t3 up"), all.map { it.name to it.command })
            // The guard decides applicability per issue: true for the summary s, false for no.
            assertEquals(listOf(true, false), listOf(yes, no).map { all.single().isApplicable(it) })
            issueActionsProviders.getApplicableActions(listOf(yes)).single().execute(yes)
        }
        assertEquals("up", summary(yes))
    }

    @Test
    fun `an action applies only where its script is attached and its guard runs, and is listed once for two projects`() {
        // The boom guard throws when it reads a property of undefined, and the action then counts
        // as not applicable.
        val p = project("T3H", "a" to action("t3 boom", "x", "ctx.issue.summary.nope.x"), "b" to action("t3 here", "x"))
        val (q, r) = listOf("T3H2", "T3H3").map { projectWithFields(it, it) }
        // With the same package attached to q as well, the two projects still list each action
        // once.
        transactional { XdScriptPackage.find("t3-t3h")!!.attach(q) }
        val (i, j) = listOf(p, r).map { issue(it) }
        transactional {
            val all = issueActionsProviders.getAllActions(listOf(p, q)).toList()
            assertEquals(listOf("t3 boom", "t3 here"), all.map { it.name }.sorted())
            assertFalse(all.first { it.name == "t3 boom" }.isApplicable(i))
            assertEquals(listOf("t3 here"), issueActionsProviders.getApplicableActions(listOf(i)).map { it.name })
            // t3 here applies to i but not to j, whose project r has no package attached, so the
            // pair yields no action.
            assertEquals(0, issueActionsProviders.getApplicableActions(listOf(i, j)).count())
        }
    }
}
