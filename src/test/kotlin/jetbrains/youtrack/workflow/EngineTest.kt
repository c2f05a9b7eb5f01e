/*
 * Tests the workflow engine end to end: rule scripts written in JavaScript are imported as
 * packages and attached to projects. They are then driven by issue changes flushed in
 * transactions, by Quartz jobs, or checked as they load. The helpers build rule sources on a
 * shared require header, create issues in their own transaction so attached on-change rules run at
 * the flush, and poll until background effects appear. Every assertion reads state back in a fresh
 * transaction or from the issue listener's record of the rule names last processed per issue.
 */
package jetbrains.youtrack.workflow

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.service.userService
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.workflow.exceptions.AssertException
import jetbrains.youtrack.api.workflow.exceptions.FieldRequiredException
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.runAs
import jetbrains.youtrack.host.canAutoUnload
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.scheduling.quartzJobProcessor
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.scriptingObject
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.workflow.ext.AppLifecycleListenerImpl
import jetbrains.youtrack.workflow.ext.WorkflowIssueListenerImpl
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.StatelessActionRule
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule
import jetbrains.youtrack.workflow.model.StatelessRule
import jetbrains.youtrack.workflow.model.TimeEvent
import jetbrains.youtrack.workflow.scheduled.XdScheduledEvent
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.size
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.quartz.impl.matchers.GroupMatcher

/**
 * Timed and scheduled cases rely on the scheduler running in the background, so those tests poll
 * with await instead of asserting at once.
 */
class EngineTest {
    /**
     * Header that binds the entities and workflow modules; rule() prepends it, the no-rule script
     * adds it by hand, and the raw-object error scripts go without it.
     */
    private val h = "var entities = require('@jetbrains/youtrack-scripting-api/entities');\n" +
        "var workflow = require('@jetbrains/youtrack-scripting-api/workflow');\n"

    /** A script exporting a rule of [kind] declared by [body]. */
    private fun rule(kind: String, body: String) = "${h}exports.rule = entities.Issue.$kind({$body});"

    /** A script line appending [s] to the issue's description. */
    private fun log(s: String) = "ctx.issue.description = (ctx.issue.description || '') + $s;"

    /**
     * A getter, so each use looks the bean up again; the cast fails if the registered bean is
     * another implementation.
     */
    private val listener get() = ServiceLocator.getBean("workflowIssueListener") as WorkflowIssueListenerImpl

    /**
     * Gives the name of the field's current value, or null when the field is unset; a set value
     * that is not an XdField makes the cast throw.
     */
    private fun XdIssue.name(field: String) = (getFieldValue(field) as XdField?)?.name

    /**
     * The issue is created and flushed in its own transaction, so attached on-change rules run
     * before this returns; init runs inside the new block, so values it sets are seen by the first
     * round of rules.
     */
    private fun newIssue(p: XdProject, summary: String = "s", init: XdIssue.() -> Unit = {}) =
        transactional { XdIssue.new { project = p; this.summary = summary; init() } }

    /** Waits up to 4 s for [check] to hold in a session. */
    private fun await(check: () -> Boolean) {
        // The deadline is fixed once; each loop re-runs check in a fresh transaction, so it sees
        // what background jobs committed since the last try.
        val end = System.currentTimeMillis() + 4000
        while (!transactional { check() }) {
            // Fails the test on the first poll after 4 s have passed, so a check that never holds
            // does not hang the run.
            assertTrue(System.currentTimeMillis() < end, "timed out")
            Thread.sleep(100)
        }
    }

    /**
     * Job names from every group; scheduled rules show up here as "package/script".
     */
    private fun jobs() = quartzJobProcessor.scheduler.getJobKeys(GroupMatcher.anyGroup()).map { it.name }

    @Test
    fun `the four rule kinds load into their rules`() {
        // Five scripts: four rules, one per kind, and lib.js, which exports no rule.
        val pkg = importPackage("t2-load", zip(
            "oc.js" to rule("onChange", "title: 'OC', guard: function(ctx) { return true; }, runOn: {removal: true}, action: function(ctx) {}, " +
                "requirements: {Priority: {type: entities.EnumField.fieldType, Major: {}}, me: {type: entities.User, login: 'root'}, " +
                "Dup: {type: entities.IssueLinkPrototype, name: 'duplicates', outward: 'duplicates', inward: 'is duplicated by'}}"),
            "ac.js" to rule("action", "command: 'go', action: function(ctx) {}"),
            "sc.js" to rule("onSchedule", "search: '#Major', cron: '0 0 0 * * ?', muteUpdateNotifications: true, action: function(ctx) {}"),
            "sm.js" to rule("stateMachine", "title: 'SM', stateFieldName: 'Stage', typeFieldName: 'Kind', " +
                "defaultMachine: {A: {initial: true, onEnter: function(ctx) {}, transitions: {go: {targetState: 'B', guard: function(ctx) { return true; }}}}, " +
                "B: {transitions: {back: {targetState: 'A', after: 2.5}}}}, alternativeMachines: {Bug: {X: {initial: true, transitions: {}}}}"),
            "lib.js" to "exports.x = 1;"))
        transactional {
            // Maps each rule name to its loaded object; lib still has an entry, but its object is
            // null.
            val o = pkg.rules.asSequence().associate { it.name to it.scriptingObject }
            assertNull(o["lib"])
            val oc = o["oc"] as StatelessRule
            // runOn that lists only removal leaves runOnChange false.
            assertEquals(listOf("OC", true, false, true), listOf(oc.title, oc.runOnRemoval, oc.runOnChange, oc.guard != null))
            // Requirements are grouped by owning type: Priority and Dup end up under Issue, me
            // under User, giving the keys Issue then User.
            val req = oc.requirements.map { it.name to (it as TypeRequirement) }.toMap()
            assertEquals(listOf("Issue", "User"), req.keys.toList())
            // The User requirement keeps the login as its single value.
            assertEquals(listOf("root"), req["User"]!!.values.toList())
            val fields = req["Issue"]!!.fields.associateBy { it.name }
            assertEquals(listOf("EnumField", "Major"), listOf(fields["Priority"]!!.type!!.name, fields["Priority"]!!.type!!.values.single()))
            // The link requirement is keyed by the prototype name, and its type's fields are the
            // outward and inward names.
            assertEquals(listOf("duplicates", "is duplicated by"), fields["duplicates"]!!.type!!.fields.map { it.name })
            val ac = o["ac"] as StatelessActionRule
            // With no title given, the action rule takes its command as title, and the command is
            // also its event name.
            assertEquals(listOf("go", "go"), listOf(ac.title, ac.event.name))
            val sc = o["sc"] as StatelessOnScheduleRule
            // muteUpdateNotifications surfaces as silent.
            assertEquals(listOf("0 0 0 * * ?", true), listOf(sc.cronExp, sc.silent))
            val sm = o["sm"] as StateMachine
            assertEquals(listOf("SM", "Stage", "Kind"), listOf(sm.title, sm.fieldName, sm.typeFieldName))
            // Only defaultMachine states are the machine's own; the Bug machine lives under
            // childMachines.
            assertEquals(listOf("A", "B"), sm.states.keys.toList())
            assertEquals(listOf("X"), sm.childMachines["Bug"]!!.states.keys.toList())
            // Only 'go' is a named event; 'back' has after, so it is keyed on state B as a
            // TimeEvent.
            assertEquals(setOf("go"), sm.events.keys)
            // after: 2.5 is stored as a period of 2.
            assertEquals(2L, (sm.states["B"]!!.transitions.keys.single() as TimeEvent).period)
            // The machine's first requirement lists the state field with the states of all
            // machines (A, B and X) and the type field with the alternative machine keys (Bug).
            val smFields = (sm.requirements.first() as TypeRequirement).fields.associate { it.name to it.type!!.values.toSet() }
            assertEquals(mapOf("Stage" to setOf("A", "B", "X"), "Kind" to setOf("Bug")), smFields)
        }
    }

    @Test
    fun `loading - no rule export loads nothing, bad declarations fail with the localized message`() {
        // A script without exports.rule still yields a rule entry, but its scripting object is
        // null.
        val pkg = importPackage("t2-norule", zip("n.js" to h + "exports.other = 1;"))
        assertNull(transactional { pkg.rules.first().scriptingObject })
        // Every bad script is imported under the same package name and only the exception message
        // is returned.
        fun error(script: String) = assertThrows<LocalizedLogicException> { importPackage("t2-bad", zip("b.js" to script)) }.message
        // An unsupported target fails without the "Error while loading script" prefix the other
        // cases carry.
        assertEquals("Unsupported target article. Supported targets are: issue (case insensitive)",
            error("exports.rule = {target: 'Article', ruleType: 'onChange', action: function(ctx) {}};"))
        val prefix = "Error while loading script for rule b: "
        assertEquals(prefix + "Unsupported rule type magic. Supported types are onChange, stateMachine, action and onSchedule",
            error("exports.rule = {target: 'Issue', ruleType: 'magic'};"))
        // Zero initial states and two initial states fail with different messages; the second
        // names the offending states.
        assertEquals(prefix + "A state machine must have one initial state",
            error(rule("stateMachine", "fieldName: 'S', states: {A: {transitions: {}}}")))
        assertEquals(prefix + "A state machine can have only one initial state, but has A, B marked as initial",
            error(rule("stateMachine", "fieldName: 'S', states: {A: {initial: true, transitions: {}}, B: {initial: true, transitions: {}}}")))
        // After all these failed imports no package named t2-bad exists, so a failed load leaves
        // nothing behind.
        assertNull(transactional { jetbrains.youtrack.scripts.persistent.XdScriptPackage.find("t2-bad") })
    }

    @Test
    fun `a flushed change runs the on-change rules attached to the issue's project`() {
        // Two projects with the same field; only p gets the package, so the second checks that
        // rules stay with their project.
        val p = projectWithFields("E7", "E7", "Priority" to listOf("Normal", "Major"))
        val other = projectWithFields("E7o", "E7O", "Priority" to listOf("Normal", "Major"))
        // The guard lets the rule act only while Priority is empty, so its own assignment does not
        // make it run again.
        val pkg = importPackage("t2-oc", zip("prio.js" to rule("onChange", "title: 'prio', guard: function(ctx) { return !ctx.issue.fields.Priority; }, " +
            "action: function(ctx) { ctx.issue.fields.Priority = ctx.Priority.Major; }, requirements: {Priority: {type: entities.EnumField.fieldType, Major: {}}}")))
        transactional { pkg.attach(p) }
        val issue = newIssue(p)
        assertEquals("Major", transactional { issue.name("Priority") })
        // The listener keeps, per issue entity, the names of the rules processed in the last
        // flush.
        assertEquals(listOf("prio"), listener.getLastProcessedRules(issue.entityId))
        val elsewhere = newIssue(other)
        assertNull(transactional { elsewhere.name("Priority") })
    }

    @Test
    fun `on-change - checks, required fields and script errors abort the flush, messages and localize work`() {
        val p = projectWithFields("E7e", "E7E", "Priority" to listOf("Major"))
        // One rule that branches on the summary to reach each outcome: a failed check, a missing
        // required field, a script error, and a message plus a localized text.
        val pkg = importPackage("t2-err", zip("g.js" to rule("onChange", "title: 'g', action: function(ctx) { var s = ctx.issue.summary;\n" +
            "if (s === 'check') workflow.check(false, 'no way');\n" +
            "if (s === 'need') workflow.require(ctx.issue, 'Priority', 'set it');\n" +
            "if (s === 'boom') null.x;\n" +
            "if (s === 'msg') { workflow.message('hi'); ctx.issue.description = workflow.i18n('Rule.Problem_with_workflow', 'W'); } }, " +
            "requirements: {Priority: {type: entities.EnumField.fieldType}}")))
        transactional { pkg.attach(p) }
        val issue = newIssue(p, "ok")
        // A failed check throws with the check's text and rolls the whole flush back, so the
        // summary stays "ok".
        assertEquals("no way", assertThrows<AssertException> { transactional { issue.summary = "check" } }.message)
        assertEquals("ok", transactional { issue.summary })
        assertThrows<FieldRequiredException> { transactional { issue.summary = "need" } }
        // A script error is wrapped in a localized exception naming the rule as package/script and
        // telling the user whom to contact.
        val boom = assertThrows<LocalizedLogicException> { transactional { issue.summary = "boom" } }.message!!
        assertTrue(boom.startsWith("Workflow rule t2-err/g threw an exception when processing issue"), boom)
        assertTrue("Contact the rule owner" in boom, boom)
        // Clears the context first, so the message list read below holds only what this flush
        // added.
        jetbrains.charisma.context.ContextProvider.reset()
        transactional { issue.summary = "msg" }
        // i18n resolves the key and substitutes 'W' for its argument.
        assertEquals("Problem with workflow W", transactional { issue.description })
        assertEquals(listOf("hi"), jetbrains.charisma.context.ContextProvider.getContext().messages.map { it.text })
        // the number a failed new issue took is given back
        assertThrows<AssertException> { newIssue(p, "check") }
        // The first issue took E7E-1 and the refused one would have taken 2; since it gave 2 back,
        // the next issue gets E7E-2.
        assertEquals("E7E-2", newIssue(p).let { i -> transactional { i.idReadable } })
    }

    @Test
    fun `on-change - guard and runOn pick the rules, changes made by rules run again for at most 10 rounds`() {
        val p = projectWithFields("E7r", "E7R")
        // Five rules: late, ch, rm, both and chain, each appending a letter or passing a change
        // on.
        val pkg = importPackage("t2-run", zip(
            // listed first, so in the first round it sees no 'c' yet; it acts in the second
            "late.js" to rule("onChange", "guard: function(ctx) { return (ctx.issue.description || '').indexOf('c') >= 0; }, action: function(ctx) { ${log("'l'")} }"),
            "ch.js" to rule("onChange", "guard: function(ctx) { return ctx.issue.summary !== 'skip'; }, action: function(ctx) { ${log("'c'")} }"),
            "rm.js" to rule("onChange", "runOn: {removal: true}, action: function(ctx) { ${log("'r'")} }"),
            "both.js" to rule("onChange", "runOn: {change: true, removal: true}, action: function(ctx) { ${log("'b'")} }"),
            "chain.js" to rule("onChange", "guard: function(ctx) { return /^(go|chain)$/.test(ctx.issue.summary); }, action: function(ctx) { var n = ctx.issue.getLinkedIssues('next').first(); if (n) n.summary = 'chain'; }")))
        transactional { pkg.attach(p) }
        val issue = newIssue(p)
        // Sorted because only the set of letters matters: both and ch act in the first round, late
        // in the second once 'c' is present, and rm does not act on creation.
        assertEquals("bcl", transactional { issue.description!!.toList().sorted().joinToString("") })
        // rm is absent since it runs only on removal, and chain's guard does not match summary
        // "s".
        assertEquals(listOf("both", "ch", "late"), listener.getLastProcessedRules(issue.entityId))
        val skipped = newIssue(p, "skip")
        // Summary "skip" fails ch's guard, so no 'c' is written, late never sees one, and only
        // both acts.
        assertEquals("b", transactional { skipped.description })
        // The description is cleared in the same flush as the deletion, so only the removal-run
        // rules both and rm write, giving "br".
        transactional { issue.description = ""; issue.deleted = true }
        assertEquals("br", transactional { issue.description!!.toList().sorted().joinToString("") })
        // a change of issue 1 passes to issue 2, 3, ...: one round each
        val chain = (1..12).map { newIssue(p, "c$it") }
        transactional { chain.zipWithNext().forEach { (a, b) -> a.getLinkedIssues("next").add(b) } }
        // Changing chain[0] to "go" sets chain[1] to "chain", whose change in the next round sets
        // chain[2], and so on one hop per round.
        transactional { chain[0].summary = "go" }
        // Ten rounds reach chain[1] to chain[10]; the eleventh hop, to chain[11], is never made,
        // so it keeps "c12".
        assertEquals(List(10) { "chain" } + "c12", transactional { chain.drop(1).map { it.summary } })
    }

    @Test
    fun `on-change - comments, attachments and links of an issue bring it to the rules`() {
        val p = projectWithFields("E7a", "E7A")
        val pkg = importPackage("t2-an", zip("any.js" to rule("onChange", "action: function(ctx) {}")))
        transactional { pkg.attach(p) }
        // Two issues, linked and given a comment and an attachment in one transaction, so their
        // creation is flushed before any checked change.
        val (a, b) = newIssue(p) to newIssue(p)
        val (comment, attachment) = transactional {
            a.addLinkedIssue("relates to", b)
            XdIssueComment.new { issue = a; text = "x" } to XdIssueAttachment.new { issue = a; fileName = "f" }
        }
        // Runs the change as root in its own transaction and returns the rule names recorded for a
        // followed by those for b.
        fun ran(change: () -> Unit) = runAs(transactional { userService.root }) {
            transactional { change() }
            listener.getLastProcessedRules(a.entityId).toList() + listener.getLastProcessedRules(b.entityId)
        }
        // Editing the comment text or the attachment's file name brings issue a to the rules.
        assertEquals(listOf("any"), ran { comment.text = "y" })
        assertEquals(listOf("any"), ran { attachment.fileName = "g" })
        // Changing attachment metaData or the issue's updated value brings no rule run.
        assertEquals(listOf<String>(), ran { attachment.metaData = "m" })
        assertEquals(listOf<String>(), ran { a.updated = 1 })
        // Deleting a runs the rule once in total across a and b.
        assertEquals(listOf("any"), ran { a.deleted = true })
    }

    @Test
    fun `on-change - an issue a rule moves to another project gets a number there and that project's rules`() {
        val p = projectWithFields("E7m", "E7M")
        val target = projectWithFields("E7m2", "E7MT")
        // Target already has E7MT-1, so the next number there is 2.
        newIssue(target)
        // Requirement T resolves the target project by its name.
        val mover = importPackage("t2-move", zip("mv.js" to rule("onChange", "guard: function(ctx) { return ctx.issue.summary === 'move'; }, " +
            "action: function(ctx) { ctx.issue.project = ctx.T; }, requirements: {T: {type: entities.Project, name: 'E7m2'}}")))
        val landed = importPackage("t2-land", zip("land.js" to rule("onChange", "action: function(ctx) { ctx.issue.description = 'landed'; }")))
        transactional { mover.attach(p); landed.attach(target) }
        val issue = newIssue(p)
        transactional { issue.summary = "move" }
        // The moved issue takes E7MT-2 and target's landed rule runs on it in the same flush.
        assertEquals(listOf("E7MT-2", "landed"), transactional { listOf(issue.idReadable, issue.description) })
        // a move that a rule of the target refuses gives its number there back
        val refuse = importPackage("t2-refuse", zip("no.js" to rule("onChange", "guard: function(ctx) { return ctx.issue.summary === 'move'; }, " +
            "action: function(ctx) { workflow.check(false, 'refused'); }")))
        transactional { refuse.attach(target) }
        val second = newIssue(p)
        assertThrows<AssertException> { transactional { second.summary = "move" } }
        // The refused issue keeps E7M-2, and E7MT-3 shows its number in the target was given back,
        // since 2 is already used.
        assertEquals(listOf("E7M-2", "E7MT-3"), transactional { listOf(second.idReadable, newIssue(target).idReadable) })
    }

    @Test
    fun `state machines set the initial state, follow declared transitions and fire timed ones as the workflow user`() {
        val p = projectWithFields("E8", "E8", "State" to listOf("Open", "In Progress", "Fixed"))
        // Open goes to In Progress by 'start' or to Fixed by the timed 'late' for summary "timed";
        // entering Fixed writes the current user's login to the description.
        val pkg = importPackage("t2-sm", zip("sm.js" to rule("stateMachine", "title: 'Status', fieldName: 'State', states: {\n" +
            "Open: {initial: true, onExit: function(ctx) { ${log("'x'")} }, transitions: {start: {targetState: 'In Progress', action: function(ctx) { ${log("'t'")} }},\n" +
            "  late: {targetState: 'Fixed', after: 300, guard: function(ctx) { return ctx.issue.summary === 'timed'; }}}},\n" +
            "'In Progress': {onEnter: function(ctx) { ${log("'e'")} }, transitions: {fix: {targetState: 'Fixed', guard: function(ctx) { return ctx.issue.summary !== 'stuck'; }}}},\n" +
            "Fixed: {onEnter: function(ctx) { ctx.issue.description = ctx.currentUser.login; }, transitions: {}}}")))
        transactional { pkg.attach(p) }
        val issue = newIssue(p)
        // A new issue gets the initial state.
        assertEquals("Open", transactional { issue.name("State") })
        transactional { issue.setFieldValue("State", p.value("State", "In Progress")) }
        // Leaving Open logs 'x', the transition action 't', entering In Progress 'e', giving "xte"
        // in that order.
        assertEquals(listOf("In Progress", "xte"), transactional { listOf(issue.name("State"), issue.description) })
        // No transition from In Progress to Open is declared, so the change is refused with that
        // message.
        val undeclared = assertThrows<AssertException> { transactional { issue.setFieldValue("State", p.value("State", "Open")) } }
        assertEquals("Field State can't be changed from In Progress to Open: no such transition is declared", undeclared.message)
        // fix's guard fails for summary "stuck", so the flush throws and rolls back both the
        // summary and the state.
        assertThrows<AssertException> { transactional { issue.summary = "stuck"; issue.setFieldValue("State", p.value("State", "Fixed")) } }
        assertEquals("In Progress", transactional { issue.name("State") })

        val timed = newIssue(p, "timed")
        // The timed issue has one scheduled event planned for its 'late' transition.
        assertEquals(1, transactional { XdScheduledEvent.filter { it.issue eq timed }.size() })
        // The event fires within the 4 s await; the login written by Fixed's onEnter shows it ran
        // as a workflow user, and the event is gone afterwards.
        await { timed.name("State") == "Fixed" }
        assertTrue(transactional { timed.description!! }.startsWith("workflow_user_"))
        assertEquals(0, transactional { XdScheduledEvent.filter { it.issue eq timed }.size() })

        // two timed machines with the same `after` plan two events of one issue at once
        val p2 = projectWithFields("E8b", "E8B", "Status" to listOf("New", "Old"), "Level" to listOf("Low", "High"))
        val two = importPackage("t2-sm2", zip(
            "a.js" to rule("stateMachine", "title: 'A', fieldName: 'Status', states: {New: {initial: true, transitions: {age: {targetState: 'Old', after: 300}}}, Old: {transitions: {}}}"),
            "b.js" to rule("stateMachine", "title: 'B', fieldName: 'Level', states: {Low: {initial: true, transitions: {up: {targetState: 'High', after: 300}}}, High: {transitions: {}}}")))
        transactional { two.attach(p2) }
        // Each issue gets one event from each machine, both due at the same time.
        val both = (1..10).map { newIssue(p2) }
        // Two events per issue for all ten issues.
        assertEquals(List(10) { 2 }, transactional { both.map { i -> XdScheduledEvent.filter { it.issue eq i }.size() } })
        await { both.all { it.name("Status") == "Old" && it.name("Level") == "High" } }
    }

    @Test
    fun `state machines - per-type machines are picked by the type field`() {
        val p = projectWithFields("E8t", "E8T", "Kind" to listOf("Bug", "Task"), "Stage" to listOf("New", "Done", "Triage", "Closed"))
        val pkg = importPackage("t2-types", zip("st.js" to rule("stateMachine", "fieldName: 'Stage', typeFieldName: 'Kind', " +
            "defaultMachine: {New: {initial: true, transitions: {finish: {targetState: 'Done'}}}, Done: {transitions: {}}}, " +
            "alternativeMachines: {Bug: {Triage: {initial: true, transitions: {close: {targetState: 'Closed'}}}, Closed: {transitions: {}}}}")))
        transactional { pkg.attach(p) }
        // Kind is set before the first flush, so the Bug machine's initial state Triage applies;
        // the task, with no Kind, gets the default machine.
        val bug = newIssue(p) { setFieldValue("Kind", p.value("Kind", "Bug")) }
        val task = newIssue(p)
        assertEquals(listOf("Triage", "New"), transactional { listOf(bug.name("Stage"), task.name("Stage")) })
        // Done belongs to the default machine, so a bug cannot reach it.
        assertThrows<AssertException> { transactional { bug.setFieldValue("Stage", p.value("Stage", "Done")) } }
        transactional { bug.setFieldValue("Stage", p.value("Stage", "Closed")); task.setFieldValue("Stage", p.value("Stage", "Done")) }
        assertEquals(listOf("Closed", "Done"), transactional { listOf(bug.name("Stage"), task.name("Stage")) })
    }

    @Test
    fun `on-schedule rules act on the issues their search finds until their package is removed`() {
        val p = projectWithFields("E12", "E12", "Priority" to listOf("Normal", "Major"))
        val major = newIssue(p) { setFieldValue("Priority", p.value("Priority", "Major")) }
        val normal = newIssue(p) { setFieldValue("Priority", p.value("Priority", "Normal")) }
        val none = newIssue(p)
        val pkg = importPackage("t2-sched", zip(
            "s.js" to rule("onSchedule", "search: 'Priority: Major', cron: '* * * * * ?', action: function(ctx) { ctx.issue.description = 'str ' + ctx.currentUser.login; }"),
            "f.js" to rule("onSchedule", "search: function() { return '#Normal'; }, cron: '* * * * * ?', action: function(ctx) { ctx.issue.description = 'fn'; }")))
        // Auto unload is allowed until a package with scheduled rules is attached, and again once
        // it is removed.
        assertTrue(canAutoUnload())
        transactional { pkg.attach(p) }
        assertFalse(canAutoUnload())
        // Attaching schedules one job per on-schedule rule, named package/script.
        assertTrue("t2-sched/s" in jobs())
        // The string search finds only the Major issue and acts as a workflow user; the function
        // search finds only the Normal one.
        await { major.description?.startsWith("str workflow_user_") == true && normal.description == "fn" }
        // The issue with no Priority matches neither search.
        assertNull(transactional { none.description })
        transactional { pkg.delete() }
        // Jobs are removed in the background after the delete, hence the wait.
        await { "t2-sched/s" !in jobs() && "t2-sched/f" !in jobs() }
        assertTrue(canAutoUnload())
    }

    @Test
    fun `on-schedule - its modules are evaluated afresh when another script is removed, it stops with the application`() {
        val p = projectWithFields("E12p", "E12P")
        val issue = newIssue(p)
        val pkg = importPackage("t2-pool", zip(
            "lib.js" to "globalThis.loads = (globalThis.loads || 0) + 1; exports.n = globalThis.loads;",
            "s.js" to rule("onSchedule", "search: '', cron: '* * * * * ?', action: function(ctx) { ctx.issue.description = 'n' + require('./lib').n; }"),
            "other.js" to rule("action", "command: 't2-other', action: function(ctx) {}")))
        transactional { pkg.attach(p) }
        // The first scheduled run sees lib loaded once.
        await { issue.description == "n1" }
        // Removing another script of the package makes the next run evaluate the modules afresh,
        // so lib's count moves to 2.
        transactional { XdScript.findByFullName("t2-pool/other")!!.delete() }
        await { issue.description == "n2" }
        assertTrue("t2-pool/s" in jobs())
        // Stopping the application lifecycle listener removes the job at once, with no wait
        // needed.
        ServiceLocator.getBeansOfType(AppLifecycleListenerImpl::class.java).single().stop()
        assertFalse("t2-pool/s" in jobs())
        // Removes the package so later tests do not see its scripts.
        transactional { pkg.delete() }
    }
}
