/*
 * Runs the workflow scripting API and the host hooks against a live test host. Each test imports a
 * script package, attaches it to a fresh project, triggers it by command and then reads the
 * outcome back inside a transaction. The helpers action and act build a one-file action package
 * and run it on a new issue. The script writes what it found into the issue description, so one
 * string comparison checks it. Other tests call host beans directly to cover auto-attaching and
 * cloning, package access, workflow name mapping, startup refactorings, the legacy package check
 * and the outgoing HTTP client. Tests that change system properties or package flags set them back
 * in finally blocks, so the change does not outlive the test.
 */
package jetbrains.youtrack.workflow

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserBundle
import jetbrains.charisma.customfields.persistence.XdUserGroupBundle
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.service.userService
import jetbrains.charisma.workflow.WorkflowHttpClientFactory
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateListener
import jetbrains.youtrack.api.workflow.exceptions.AssertException
import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.article.persistent.attachments
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.runAs
import jetbrains.youtrack.core.ssl.XdTrustStorage
import jetbrains.youtrack.host.applyCommand
import jetbrains.youtrack.host.cloneProject
import jetbrains.youtrack.host.createProject
import jetbrains.youtrack.host.workflowNamesConverter
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.refactoring.XdAppliedRefactoring
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdPackageLanguage
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.scripts.persistent.packageAccessMessage
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.getScriptUsages
import jetbrains.youtrack.scripts.persistent.usages
import jetbrains.youtrack.workflow.persistent.XdWorkflowUser
import jetbrains.youtrack.workflow.refactorings.WorkflowRefactorings
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.size
import org.apache.http.client.methods.Configurable
import org.apache.http.client.methods.HttpGet
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ApiAndHostTest {
    /**
     * Builds the source of a module with one action rule. command becomes both the title and the
     * command word, inside single-quoted JS literals, so it must hold no single quote. body is
     * spliced in as code of the action function.
     */
    private fun action(command: String, body: String) = "var entities = require('@jetbrains/youtrack-scripting-api/entities');\n" +
        "exports.rule = entities.Issue.action({title: '$command', command: '$command', action: function(ctx) { $body }, requirements: {}});"

    /** Runs an action with [body] (its result goes to the issue's description) on a new issue of a new project set up by [setup]. */
    private fun act(key: String, body: String, setup: (XdProject, XdIssue) -> Unit = { _, _ -> }): XdIssue {
        // With key att, the package is t4-att, the project is T4 att with key T4ATT, and the
        // command is t4att.
        val pkg = importPackage("t4-$key", zip("a.js" to action("t4$key", body)))
        val p = createProject("T4 $key", "T4${key.uppercase()}")
        // setup runs in the same transaction that attaches the package and creates the issue, so
        // its data is committed before applyCommand runs the action.
        val issue = transactional { pkg.attach(p); XdIssue.new { project = p; summary = "s" }.also { setup(p, it) } }
        applyCommand(issue, "t4$key")
        return issue
    }

    /**
     * Fetches a bean by name from the running test host's context; callers cast it to the type
     * they expect.
     */
    private fun bean(name: String) = TestHost.host.context.getBean(name)

    /**
     * Reads an attachment's bytes as UTF-8 text; null when the attachment or its content is
     * missing.
     */
    private fun text(a: XdIssueAttachment?) = a?.content?.readBytes()?.decodeToString()

    /**
     * Attachments hang off four owners: the issue, its first comment, and the article and article
     * comment that the setup links in as doc and docComment.
     */
    @Test
    fun `a script adds attachments to issues, comments, articles and article comments, reads, sets and deletes them`() {
        // These are filled inside the setup lambda of act, which runs before the script, and are
        // read by the assertions after it.
        lateinit var comment: XdIssueComment
        lateinit var article: XdArticle
        lateinit var articleComment: XdArticleComment
        // Order matters in the script. description takes a's base64 form before a.content is
        // overwritten with d's bytes, so b and c, copied from a earlier, keep the old content
        // while a.txt ends up with d's.
        val issue = act("att", """
            var i = ctx.issue;
            var a = i.addAttachment('aGVsbG8=', 'a.txt', null, 'text/plain');
            var b = i.comments.first().addAttachment(a.content, 'b.txt', null, null);
            i.doc.addAttachment(b.content, 'c.txt', null, null);
            var d = i.docComment.addAttachment('d29ybGQ=', 'd.txt', null, null);
            i.description = a.base64Content;
            a.content = d.content;
            i.addAttachment('eA==', 'e.txt', null, null).delete();""") { p, i ->
            comment = XdIssueComment.new { this.issue = i; text = "c" }
            article = XdArticle.new { project = p; summary = "a" }
            articleComment = XdArticleComment.new { this.article = article; text = "ac" }
            // The script reaches the article and its comment through these raw links, named doc
            // and docComment, on the issue entity.
            i.entity.setLink("doc", article.entity)
            i.entity.setLink("docComment", articleComment.entity)
        }
        transactional {
            // base64Content yields a data URL that carries the MIME type given when a was added.
            assertEquals("data:text/plain;base64,aGVsbG8=", issue.description)
            val byName = issue.attachments.asSequence().associateBy { it.name }
            // b.txt was added to a comment, yet it is also listed among the issue's attachments;
            // e.txt was added and then deleted, so it is not.
            assertEquals(setOf("a.txt", "b.txt"), byName.keys)
            assertEquals(listOf("world", "hello"), listOf(text(byName["a.txt"]), text(byName["b.txt"])))
            // b was added with a null MIME type, yet it reads back as text/plain.
            assertEquals("text/plain", byName["b.txt"]!!.mimeType)
            assertEquals(listOf("b.txt"), comment.attachments.asSequence().map { it.name }.toList())
            // The article lists d.txt as well as c.txt, so attachments added to an article comment
            // also show up under the article.
            assertEquals(mapOf("c.txt" to "hello", "d.txt" to "world"),
                article.attachments.asSequence().associate { it.name to it.content!!.readBytes().decodeToString() })
            assertEquals(listOf("d.txt"), articleComment.attachments.asSequence().map { it.name }.toList())
            // Deleting e.txt inside the same action removes the attachment entity itself, not only
            // its link to the issue.
            assertTrue(XdIssueAttachment.all().asSequence().none { it.name == "e.txt" })
        }
    }

    @Test
    fun `API - bad base64 content fails the action with the localized error and attaches nothing`() {
        val p = createProject("T4 B64", "T4B64")
        val pkg = importPackage("t4-b64", zip("a.js" to action("t4b64", "ctx.issue.addAttachment('not base64!', 'x.txt', null, null);")))
        val issue = transactional { pkg.attach(p); XdIssue.new { project = p; summary = "s" } }
        // The failure surfaces from applyCommand as an exception whose message holds the localized
        // attachment error text.
        val e = assertThrows<Exception> { applyCommand(issue, "t4b64") }
        assertTrue(e.message!!.contains("Error writing attachment content"), e.message)
        // Nothing stays attached after the failed action.
        transactional { assertTrue(issue.attachments.isEmpty) }
    }

    @Test
    fun `API - project properties, field lookups by name, ordinal, login and group name, new values, field types`() {
        // The script joins its output with | in this order. A null or undefined from a lookup that
        // found nothing joins as an empty slot, and each empty slot in the expected string marks
        // such a lookup.
        val issue = act("prj", """
            var p = ctx.issue.project, f = p.findFieldByName('T4 Priority'), o = p.findFieldByName('T4 Owner');
            var created = f.createValue('Blocker');
            ctx.issue.description = [p.notificationEmail, p.name, p.team.name, p.isArchived, p.findFieldByName('nope'),
              f.findValueByName('Minor').name, f.findValueByOrdinal(0).name, created.ordinal, f.findValueByName('Blocker').name,
              o.findValueByLogin('t4-owner').login, o.findValueByLogin('root'), p.findFieldByName('T4 Group').findValueByName('t4-other').name,
              p.findFieldByName('T4 Group').findValueByName('t4-team'),
              entities.Field.dateType, entities.Field.integerType, entities.User.fieldType, entities.ProjectVersion.fieldType].join('|');""") { p, _ ->
            p.entity.setProperty("fromEmail", "t4@example.com")
            // This group is the project team, but the group bundle below holds only t4-other, so
            // findValueByName('t4-team') on T4 Group finds nothing.
            p.team = XdUserGroup.new { name = "t4-team" }
            val other = XdUserGroup.new { name = "t4-other" }
            XdBundleProjectCustomField.new {
                prototype = XdCustomFieldPrototype.new { name = "T4 Priority"; valueType = "enum" }
                project = p
                // Element order gives the ordinals Major 0 and Minor 1, so the script's
                // createValue('Blocker') gets ordinal 2 and findValueByOrdinal(0) returns Major.
                bundle = XdBundle.new { name = "t4-prio" }.apply { createElement("Major"); createElement("Minor") }
            }
            XdUserProjectCustomField.new {
                prototype = XdCustomFieldPrototype.new { name = "T4 Owner"; valueType = "user" }
                project = p
                // The user bundle holds only t4-owner, so findValueByLogin('root') comes back
                // empty.
                bundle = XdUserBundle.new { individuals.add(XdUser.new { login = "t4-owner" }) }
            }
            XdGroupProjectCustomField.new {
                prototype = XdCustomFieldPrototype.new { name = "T4 Group"; valueType = "group" }
                project = p
                bundle = XdUserGroupBundle.new { groups.add(other) }
            }
        }
        // The date and integer field types read back as instant and int, while User.fieldType and
        // ProjectVersion.fieldType read back as their own names.
        assertEquals("t4@example.com|T4 prj|t4-team|false||Minor|Major|2|Blocker|t4-owner||t4-other||instant|int|User.fieldType|ProjectVersion.fieldType",
            transactional { issue.description })
    }

    @Test
    fun `API - id and fileUrl are read-only, Message shows and Assertion fails the rule`() {
        // Clears the collected messages, so the later check sees only the two that this script
        // shows.
        ContextProvider.reset()
        // The id write is refused with a message. The fileUrl write runs in a strict-mode
        // function, so its refusal throws and is caught; fileUrl is then read again to show it did
        // not change.
        val issue = act("ro", """
            var i = ctx.issue, a = i.addAttachment('eA==', 'x.txt', null, null), out = [i.id, a.fileUrl];
            try { i.id = 'X-1'; } catch (e) { out.push(e.getMessage()); }
            try { (function () { 'use strict'; a.fileUrl = 'u'; })(); } catch (e) { out.push('refused'); }
            out.push(a.fileUrl);
            Java.type('jetbrains.youtrack.workflow.model.Message').message('hi');
            Java.type('jetbrains.youtrack.workflow.model.Message').show('Saved', i);
            i.description = out.join('|');""")
        transactional {
            val a = issue.attachments.first()
            // T4RO-1 is the readable id of the first issue in project T4RO, which act derives from
            // key ro.
            assertEquals("T4RO-1|${a.fileUrl}|Can't set the value of the read-only property id|refused|${a.fileUrl}", issue.description)
        }
        // Both message and show record their text together with the issue entity in the context.
        assertEquals(listOf("hi" to issue.entity, "Saved" to issue.entity), ContextProvider.getContext().messages.map { it.text to it.entity })
        val p = createProject("T4 Assert", "T4AS")
        val pkg = importPackage("t4-as", zip("a.js" to action("t4as", "Java.type('jetbrains.youtrack.workflow.model.Assertion').assert(false, 'nope');")))
        val other = transactional { pkg.attach(p); XdIssue.new { project = p; summary = "s" } }
        // A false Assertion.assert fails the command with an AssertException that carries the
        // rule's message.
        assertEquals("nope", assertThrows<AssertException> { applyCommand(other, "t4as") }.message)
    }

    @Test
    fun `new projects get the auto-attached packages without models, clones keep the attachments and their flags`() {
        val auto = importPackage("t4-auto", zip("a.js" to action("t4auto", "")))
        val legacy = importPackage("t4-auto-legacy", zip("l.js" to action("t4autol", "")))
        val two = importPackage("t4-two", zip("x.js" to action("t4x", ""), "y.js" to action("t4y", "")))
        // Auto-attach is on only while this project is created; finally turns it off, so projects
        // made later do not pick these packages up.
        val p = try {
            // Giving legacy a model blob is what keeps it from being attached despite its
            // autoAttach flag, as the next assertion shows.
            transactional { auto.autoAttach = true; legacy.autoAttach = true; legacy.entity.setBlobString("model", "m") }
            createProject("T4 New", "T4NEW")
        } finally {
            transactional { auto.autoAttach = false; legacy.autoAttach = false }
        }
        transactional { assertEquals(listOf("t4-auto/a"), getScriptUsages(p).map { it.script.fullName }) }
        // A second package is attached after creation and its script y is disabled, to check that
        // the clone copies per-script enabled flags and not only the attachments.
        transactional { two.attach(p).first { it.script.name == "y" }.enabled = false }
        val clone = cloneProject(p, "T4 Clone", "T4CL")
        transactional {
            assertEquals(mapOf("t4-auto/a" to true, "t4-two/x" to true, "t4-two/y" to false),
                getScriptUsages(clone).associate { it.script.fullName to it.enabled })
        }
    }

    @Test
    fun `projects - a package attached to a project the user can't update can't be changed, unless the project is archived`() {
        val pkg = importPackage("t4-acc", zip("a.js" to action("t4acc", "")))
        val p = createProject("T4 Locked", "T4LCK")
        val user = transactional { pkg.attach(p); XdUser.new { login = "t4-user" } }
        // Importing a new version as the plain user fails because the package is attached to a
        // project this user cannot update; the message names that project.
        val e = assertThrows<SecurityException> { runAs(user) { importPackage("t4-acc", zip("a.js" to action("t4acc", "1;"))) } }
        assertEquals("Can't update workflow t4-acc because it's attached to projects that you can't update: T4 Locked", e.message)
        // Reading the package is still allowed: a null access message means no objection.
        assertNull(transactional { runAs(user) { packageAccessMessage(pkg, Operation.READ) } })
        // Archiving the project lifts the block, so the same import then goes through and the rule
        // holds the new body.
        transactional { p.archived = true }
        runAs(user) { importPackage("t4-acc", zip("a.js" to action("t4acc", "2;"))) }
        transactional { assertTrue(pkg.rules.first().content!!.contains("2;")) }
    }

    @Test
    fun `workflow names map to old and new full names`() {
        // Touches the host so it is started before the converter, read through a global accessor,
        // is used.
        TestHost.host
        val c = workflowNamesConverter
        // Short names map to old full names, sometimes with a rule part after a slash; unknown
        // names map to null.
        assertEquals("jetbrains-youtrack-spamBlacklist", c.getFullOldName("profanity-blocker"))
        assertEquals("jetbrains-youtrack-forgottenAttachment/Attachment reminder", c.getFullOldName("forgotten-attachment/attach-file-description"))
        assertNull(c.getFullOldName("unknown"))
        assertEquals("@jetbrains/youtrack-workflow-kanban", c.getFullNewName("kanban"))
    }

    @Test
    fun `the refactorings apply once and mark themselves applied, clone-to-draft follows clone at RUNNING`() {
        val refactorings = (bean("workflowRefactorings") as WorkflowRefactorings).refactorings
        // All refactorings are already applied once the host has started.
        assertTrue(transactional { refactorings.all { it.isApplied } })
        // These predefined packages carry the names the refactorings look for: one whose converter
        // script is to be removed, one to be renamed, and the clone package that is to gain
        // clone-to-draft.
        val clone = importPackage("@jetbrains/youtrack-workflow-clone-issue", zip("clone.js" to action("t4clone", "")), predefined = true)
        importPackage("@jetbrains/youtrack-github-issues-client", zip("ginhub-content-converter.js" to "exports.x = 1;"), predefined = true)
        importPackage("@jetbrains/youtrack-workflow-profanity-blacklist",
            zip("profanity-blacklist.js" to "exports.x = 1;", "other.js" to "exports.y = 1;"), predefined = true)
        val a = createProject("T4 Clone A", "T4CA")
        val b = createProject("T4 Clone B", "T4CB")
        // Deleting the applied marks and changing the workflow user's name make every refactoring
        // run again below.
        transactional {
            clone.attach(a); clone.attach(b)
            XdWorkflowUser.get().fullName = "old"
            XdAppliedRefactoring.all().asSequence().toList().forEach { it.delete() }
        }
        // Each refactoring applies in its own transaction, and only if it is not yet applied.
        refactorings.forEach { r -> transactional { if (!r.isApplied) r.apply() } }
        val listener = bean("workflowRefactoringApplicationListener") as ApplicationStateListener
        // RUNNING is signalled twice; a single workflow user is asserted afterwards.
        repeat(2) { listener.changed(ApplicationState.RUNNING) }
        transactional {
            assertTrue(refactorings.all { it.isApplied })
            assertEquals("Workflow", XdWorkflowUser.get().fullName)
            assertEquals(1, XdWorkflowUser.all().size())
            // The workflow user's login is workflow_user_ followed by an integer that may be
            // negative.
            assertTrue(Regex("workflow_user_-?\\d+").matches(XdWorkflowUser.get().login))
            assertNull(XdScript.findByFullName("@jetbrains/youtrack-github-issues-client/ginhub-content-converter"))
            assertNull(XdScriptPackage.find("@jetbrains/youtrack-workflow-profanity-blacklist"))
            // The renamed package takes the new title, its rule named after the package is renamed
            // too, and other keeps its name.
            val renamed = XdScriptPackage.find("@jetbrains/youtrack-workflow-profanity-blocker")!!
            assertEquals("Profanity Blocker", renamed.title)
            assertEquals(setOf("profanity-blocker", "other"), renamed.rules.asSequence().map { it.name }.toSet())
            val toDraft = XdScript.findByFullName("@jetbrains/youtrack-workflow-clone-issue/clone-to-draft")!!
            // clone-to-draft is attached and enabled in both projects that had the clone package.
            assertEquals(setOf(a to true, b to true), toDraft.usages.map { it.project to it.enabled }.toSet())
        }
        val issue = transactional { XdIssue.new { project = a; summary = "orig"; description = "d" } }
        // The new command creates a draft in project a that copies the summary and description,
        // with root as reporter.
        applyCommand(issue, "clone-to-draft")
        transactional {
            val draft = XdIssue.all().asSequence().single { it.project == a && it.isDraft }
            assertEquals(listOf("orig", "d", userService.root), listOf(draft.summary, draft.description, draft.reporter))
        }
    }

    @Test
    fun `legacy packages attached to projects stop the start unless skipped`() {
        val legacy = importPackage("t4-mps", zip("l.js" to "exports.x = 1;"))
        val p = createProject("T4 Mps", "T4MPS")
        val preventer = bean("mpsWorkflowsPreventer") as ApplicationStateListener
        // Reaching USER_SERVICE_INITIALIZED runs the legacy-package check, which throws when it
        // objects.
        fun start() = preventer.changed(ApplicationState.USER_SERVICE_INITIALIZED)
        try {
            transactional { legacy.entity.setBlobString("model", "m"); legacy.title = "Old"; legacy.attach(p) }
            // A package with a model blob that is attached to a project blocks startup, and the
            // message lists it as title (name).
            assertTrue(assertThrows<IllegalStateException> { start() }.message!!.contains("Here's a complete list: Old (t4-mps)\n"))
            // The skip property lets startup pass. It is cleared right away, and again in finally,
            // so later starts check again.
            System.setProperty("jetbrains.youtrack.skipMpsWfDeprecationRefactoring", "true")
            start()
            System.clearProperty("jetbrains.youtrack.skipMpsWfDeprecationRefactoring")
            // A model held as a link instead of a blob still counts as legacy.
            transactional { legacy.entity.deleteBlob("model"); legacy.entity.setLink("model", p.entity) }
            assertThrows<IllegalStateException> { start() }
            // A visual package passes even with a model. Once it is back to JS, removing its only
            // usage lets it pass as well.
            transactional { legacy.language = XdPackageLanguage.VISUAL }
            start()
            transactional { legacy.language = XdPackageLanguage.JS; getScriptUsages(p).forEach { it.delete() } }
            start()
        } finally {
            System.clearProperty("jetbrains.youtrack.skipMpsWfDeprecationRefactoring")
            // Deleting the package keeps it from stopping later startups.
            transactional { legacy.delete() }
        }
    }

    @Test
    fun `the HTTP client is rebuilt with the timeout parameter when a trust storage changes`() {
        val factory = bean("workflowHttpClientFactory") as WorkflowHttpClientFactory
        // Reads the three timeouts from the client's request config, in connect,
        // connection-request and socket order.
        fun timeouts() = (factory.client as Configurable).config.let { listOf(it.connectTimeout, it.connectionRequestTimeout, it.socketTimeout) }
        // an HTTPS server with a self-signed certificate, trusted once a trust storage holds it
        val keys = File.createTempFile("tls", ".p12").apply { delete(); deleteOnExit() }
        // Every call shares the alias, keystore path and password, waits for keytool to finish and
        // returns its standard output. For -exportcert -rfc, that output is the PEM certificate.
        fun keytool(vararg a: String) = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/keytool").path) + a +
            listOf("-alias", "s", "-keystore", keys.path, "-storepass", "secret")).start().apply { waitFor() }.inputStream.readBytes().decodeToString()
        keytool("-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12")
        // Port 0 lets the system pick a free port, and every request gets 204 with no body.
        val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply {
            val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
            val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret".toCharArray()) }
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(km.keyManagers, null, null) })
            createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        // Returns the status code, or null when the request fails in any way, such as a
        // certificate the client does not trust.
        fun get() = runCatching { factory.client.execute(HttpGet("https://localhost:${server.address.port}/")).statusLine.statusCode }.getOrNull()
        val storage = transactional { XdTrustStorage.new { name = "t4" } }
        try {
            // The request fails while the storage does not yet hold the certificate.
            assertNull(get())
            // The property is set before the storage change, so the rebuilt client carries 1234
            // for all three timeouts.
            System.setProperty(WorkflowHttpClientFactory.TIMEOUT_PARAMETER, "1234")
            transactional { storage.certificates = keytool("-exportcert", "-rfc") }
            assertEquals(listOf(1234, 1234, 1234), timeouts())
            assertEquals(204, get())
            System.setProperty(WorkflowHttpClientFactory.TIMEOUT_PARAMETER, "soon")
            // Even renaming the storage rebuilds the client; the unparsable value soon falls back
            // to 15000 for all three timeouts.
            transactional { storage.name = "t4b" }
            assertEquals(listOf(15000, 15000, 15000), timeouts())
        } finally {
            System.clearProperty(WorkflowHttpClientFactory.TIMEOUT_PARAMETER)
            server.stop(0)
        }
    }
}
