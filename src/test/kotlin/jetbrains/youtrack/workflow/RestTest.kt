/*
 * Drives the workflow REST API of one shared test host end to end over HTTP. It checks each answer
 * both in the JSON or zip it returns and in the persistent entities, read inside transactional
 * blocks. Packages are built in memory as zips of JavaScript action-rule modules made by action().
 * They are imported either through the multipart endpoint (upload, built on raw) or in-process
 * (importPackage). attached() then puts a package on a new project with one issue, whose id the
 * action endpoints take. All tests run against the same host and database, so each one uses its
 * own package names, project names and keys to stay apart from the others.
 */
package jetbrains.youtrack.workflow

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.lang.management.ManagementFactory
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import javax.management.ObjectName
import jetbrains.charisma.workflow.gaprest.AssertApiError
import jetbrains.charisma.workflow.gaprest.FieldRequiredApiError
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.host.createProject
import jetbrains.youtrack.scripts.model.loadedScriptingObjectsLocal
import jetbrains.youtrack.scripts.persistent.XdEntityScriptParameter
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.usages
import jetbrains.youtrack.workflow.TestHost.http
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.first
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RestTest {
    private fun json(s: String): JsonNode = ObjectMapper().readTree(s)

    /** An action rule module with [command], its guard and action bodies. */
    private fun action(command: String, body: String = "", guard: String = "true") =
        "var entities = require('@jetbrains/youtrack-scripting-api/entities'); var workflow = require('@jetbrains/youtrack-scripting-api/workflow');\n" +
            "exports.rule = entities.Issue.action({title: '$command', command: '$command', guard: function(ctx) { return $guard; }, " +
            "action: function(ctx) { $body }, requirements: {}});"

    /** A request with a byte body; answers the status and the bytes. */
    private fun raw(method: String, path: String, body: ByteArray? = null, type: String = "", accept: String = "application/json"): Pair<Int, ByteArray> {
        // Sends the same request as TestHost.http but with bytes in and out, because a zip decoded
        // to a String and encoded again would be corrupted; used for uploads and downloads.
        val c = URL(TestHost.host.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Accept", accept)
        // doOutput must be set before outputStream is opened, or HttpURLConnection refuses to
        // write; with no body the request goes out with no Content-Type at all.
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(body) }
        }
        // HttpURLConnection throws from inputStream at status 400 or above, so the error body is
        // read from errorStream instead; that can be null when there is no body, which gives an
        // empty array.
        return c.responseCode to ((if (c.responseCode < 400) c.inputStream else c.errorStream)?.readBytes() ?: ByteArray(0))
    }

    /** Posts a multipart import with one file part named [fileName] (none: a part without a file name; no [zip]: no part). */
    private fun upload(fileName: String?, zip: ByteArray?): Pair<Int, String> {
        // The part header exists only when a zip is given, and a null fileName drops the filename
        // attribute: upload("t.zip", z) sends name="file"; filename="t.zip", while upload(null, z)
        // sends name="file" only.
        val part = zip?.let {
            "--b\r\nContent-Disposition: form-data; name=\"file\"${fileName?.let { n -> "; filename=\"$n\"" } ?: ""}\r\n" +
                "Content-Type: application/zip\r\n\r\n"
        }
        // The body is the part header, the zip bytes and a CRLF, then the closing boundary; with
        // no zip it is only --b--, a multipart with no part. The boundary b must match the one
        // named in the content type below.
        val body = (part?.toByteArray() ?: ByteArray(0)) + (zip?.plus("\r\n".toByteArray()) ?: ByteArray(0)) + "--b--\r\n".toByteArray()
        return raw("POST", "/admin/workflows/import", body, "multipart/form-data; boundary=b").let { it.first to it.second.decodeToString() }
    }

    /** How many files in the temp folder have names that match [name]. */
    private fun tempFiles(name: String) = File(System.getProperty("java.io.tmpdir")).list()!!.count { it.matches(Regex(name)) }

    /**
     * nextEntry returns null after the last entry, which ends the sequence, and readBytes reads
     * only the current entry; if two entries share a name, the later text wins.
     */
    private fun entries(zip: ByteArray) = ZipInputStream(zip.inputStream()).let { z ->
        generateSequence { z.nextEntry }.associate { it.name to z.readBytes().decodeToString() }
    }

    /** A project with [pkg]'s rules attached and one issue; answers the project and the issue's entity id. */
    private fun attached(name: String, key: String, pkg: XdScriptPackage): Pair<XdProject, String> {
        val p = createProject(name, key)
        // Attaching the package and creating the issue share one transaction, and the id becomes a
        // string inside it, ready for the {"id": ...} bodies the action endpoints take.
        return p to transactional { pkg.attach(p); XdIssue.new { project = p; summary = "s" }.entityId.toString() }
    }

    @Test
    fun `import creates and updates a package and loads its rules, bad uploads answer 400`() {
        // Counted before any upload, so the last assertion proves that import removes its
        // temporary files, for the rejected uploads too.
        val temps = tempFiles("youtrack-.*-workflow-import\\.tmp")
        // The package takes its name from the file name without .zip, as the next assertions
        // check.
        val (status, body) = upload("t1-imp.zip", zip("a.js" to action("t1imp")))
        assertEquals(200, status, body)
        assertEquals("t1-imp", json(body)["name"].asText())
        assertEquals(listOf("a"), json(body)["rules"].map { it["name"].asText() })
        // A second upload under the same file name updates t1-imp in place. Its rules become only
        // b, so a rule missing from the new zip is dropped.
        assertEquals(listOf("b"), json(upload("t1-imp.zip", zip("b.js" to action("t1imp2"))).second)["rules"].map { it["name"].asText() })
        // Import also loads the stored rule, so a loaded scripting object exists for it.
        transactional { assertNotNull(loadedScriptingObjectsLocal[XdScriptPackage.find("t1-imp")!!.rules.first()]) }
        // Four rejects: a part with no file name, no file part, a name with a space, and a name
        // under the @jetbrains/ scope.
        val bad = listOf(upload(null, zip()), upload("x.zip", null), upload("bad name.zip", zip()), upload("@jetbrains/t1.zip", zip()))
        assertEquals(listOf(400, 400, 400, 400), bad.map { it.first })
        assertNull(transactional { XdScriptPackage.find("bad name") })
        assertEquals(temps, tempFiles("youtrack-.*-workflow-import\\.tmp"))
    }

    @Test
    fun `browse lists and filters packages, finds one by name or id with its rules and usages`() {
        val pkg = importPackage("t1-browse", zip("r.js" to action("t1browse")))
        attached("T1 Browse", "T1B", pkg)
        // Three queries must all list the package: an empty one, an exact one, and one with other
        // letter case plus an extra comma-separated term.
        for (q in listOf("", "?query=language:js", "?query=Language:JS,x"))
            assertTrue(json(http("GET", "/admin/workflows$q").second).any { it["name"].asText() == "t1-browse" }, q)
        // An unknown language is a bad request, not an empty list.
        assertEquals(400, http("GET", "/admin/workflows?query=language:cobol").first)
        val one = http("GET", "/admin/workflows/t1-browse").second
        // Looking a package up by its entity id gives the same body as looking it up by name.
        assertEquals(one, http("GET", "/admin/workflows/${transactional { pkg.entityId }}").second)
        // attached() both uses the rule in T1B and lists T1B among the package's projects.
        assertEquals(listOf("T1B"), json(one)["usages"].map { it["project"]["shortName"].asText() })
        assertEquals(listOf("T1B"), json(one)["projects"].map { it["shortName"].asText() })
        assertEquals("r", json(http("GET", "/admin/workflows/t1-browse/rules/r").second)["name"].asText())
        assertEquals(404, http("GET", "/admin/workflows/t1-browse/rules/nope").first)
        // Posting an empty projects list detaches the package, so no usage is left.
        assertEquals(200, http("POST", "/admin/workflows/t1-browse", """{"projects":[]}""").first)
        assertEquals(0, json(http("GET", "/admin/workflows/t1-browse").second)["usages"].size())
    }

    @Test
    fun `download answers a zip that imports back, unknown names 404`() {
        importPackage("t1-down", zip("d.js" to action("t1down")))
        // Predefined packages carry the @jetbrains/ scope in their name, but below they are
        // downloaded at jetbrains/t1-pre, without the @.
        importPackage("@jetbrains/t1-pre", zip("p.js" to action("t1pre")), predefined = true)
        // The later check against this count proves that downloading leaves no temporary t1-*.zip
        // file behind.
        val temps = tempFiles("t1-.*\\.zip")
        val (status, bytes) = raw("GET", "/admin/workflows/t1-down", accept = "application/zip")
        assertEquals(200, status)
        // Round trip: the downloaded bytes, imported again under another name, give back the rule
        // text exactly as action() made it.
        val back = importPackage("t1-down-copy", bytes)
        assertEquals(listOf(action("t1down")), transactional { back.rules.asSequence().map { it.content }.toList() })
        val pre = raw("GET", "/admin/workflows/jetbrains/t1-pre", accept = "application/zip")
        assertEquals(action("t1pre"), entries(pre.second)["p.js"])
        assertEquals(temps, tempFiles("t1-.*\\.zip"))
        // Unknown names answer 404 both with and without the jetbrains/ prefix.
        assertEquals(listOf(404, 404), listOf("jetbrains/nope", "nope").map { raw("GET", "/admin/workflows/$it", accept = "application/zip").first })
    }

    @Test
    fun `a newer same-command action rule shows its problem, fixes and parameters over its rule usage`() {
        val older = importPackage("t1-older", zip("o.js" to action("t1dup")))
        // Keeps the two imports apart in time, so t1-newer is the later one.
        Thread.sleep(5)
        val newer = importPackage("t1-newer", zip("n.js" to action("t1dup")))
        val (p, _) = attached("T1 Problems", "T1P", older)
        val (usage, param) = transactional {
            // Both packages now attach a rule with command t1dup to the same project.
            newer.attach(p)
            val u = newer.rules.first().usages.single()
            // The parameter is linked from both ends: its scriptUsage is set, and it is added to
            // the usage's parameters.
            u to XdEntityScriptParameter.new { name = "who"; scriptUsage = u }.also { u.parameters.add(it) }
        }
        // This usage path uses the entity id of the usage's script.
        val sid = transactional { usage.script.entityId }
        val path = "/admin/workflows/t1-newer/rules/n/usages/$sid"
        val u = json(http("GET", path).second)
        assertTrue(u["isBroken"].asBoolean())
        // Only the newer usage is broken, and its problem key names the older rule o; the older
        // usage stays unbroken.
        assertEquals("action_o", u["problems"][0]["problemKey"].asText())
        assertFalse(json(http("GET", "/admin/workflows/t1-older/rules/o").second)["usages"][0]["isBroken"].asBoolean())
        val id = u["problems"][0]["id"].asText()
        // An unknown problem id answers 404, and a known one is fixed with 204; afterwards,
        // posting that same id to the usage answers 400.
        assertEquals(404, http("POST", "/admin/workflows/fix", """[{"id":"nope"}]""").first)
        assertEquals(204, http("POST", "/admin/workflows/fix", """[{"id":"$id"}]""").first)
        assertEquals(400, http("POST", path, """{"problems":[{"id":"$id"}]}""").first)
        val pid = transactional { p.entityId }
        // A parameter value is given as the id of an entity, here the project, and is stored as
        // that entity.
        assertEquals(200, http("POST", path, """{"parameters":[{"id":"${transactional { param.entityId }}","value":{"id":"$pid"}}]}""").first)
        assertEquals(p, transactional { param.value })
        // a rule requiring Priority with Major: the missing field, or value, is a problem whose fix adds it
        val need = action("t1req", "ctx.issue.summary = ctx.Priority.Major.name;").replace("{}}", "{Priority: {type: entities.EnumField.fieldType, Major: {}}}}")
        // action() ends with requirements: {}}); and the body here contains no {}}, so the replace
        // changes only the requirements. req goes to a project with no Priority field, giving a
        // missing-field problem; req2 goes to one whose Priority bundle has only Minor, giving a
        // missing-value problem.
        val (req, req2) = importPackage("t1-req", zip("q.js" to need)) to importPackage("t1-req2", zip("q.js" to need))
        val (rp, issue) = attached("T1 Requires", "T1R", req)
        val lp = projectWithFields("T1 Lacks", "T1L", "Priority" to listOf("Minor")).also { l -> transactional { req2.attach(l) } }
        // Here the usage path takes the rule's entity id.
        fun usage(pkg: XdScriptPackage) = transactional { "/admin/workflows/${pkg.name}/rules/q/usages/${pkg.rules.first().entityId}" }
        val problem = json(http("GET", usage(req)).second).also { assertTrue(it["isBroken"].asBoolean()) }["problems"][0]
        assertEquals("Attach field Priority to project T1 Requires", problem["fixes"][0].asText())
        assertEquals(204, http("POST", "/admin/workflows/fix", """[{"id":"${problem["id"].asText()}"}]""").first)
        // Once the field is attached, the usage is no longer broken, and running the action then
        // writes Major into the summary.
        assertFalse(json(http("GET", usage(req)).second)["isBroken"].asBoolean())
        assertEquals(200, http("POST", "/actions/apply/t1req", """[{"id":"$issue"}]""").first)
        assertEquals("Major", transactional { rp.issues.first().summary })
        val vid = json(http("GET", usage(req2)).second)["problems"][0]["id"].asText()
        // The value problem is fixed by posting its id to the usage rather than to the fix
        // endpoint.
        assertEquals(200, http("POST", usage(req2), """{"problems":[{"id":"$vid"}]}""").first)
        // value() uses first, which throws when no element has that name, so this line fails the
        // test unless the fix added Major to T1L's bundle.
        transactional { lp.value("Priority", "Major") }
    }

    @Test
    fun `restore status lists the predefined packages`() {
        importPackage("@jetbrains/t1-restored", zip("x.js" to action("t1restored")), predefined = true)
        val (status, body) = http("GET", "/admin/workflows/restoreStatus")
        assertEquals(200, status)
        // An import marked predefined is enough to appear among restoredWorkflows.
        assertTrue(json(body)["restoredWorkflows"].any { it.asText() == "@jetbrains/t1-restored" }, body)
    }

    @Test
    fun `actions over REST, all, applicable by guard, apply runs, unknown 404`() {
        // go.js changes the summary, while the guard of no.js always returns false.
        val pkg = importPackage("t1-act", zip("go.js" to action("t1go", "ctx.issue.summary = 'done';"), "no.js" to action("t1no", guard = "false")))
        val (_, issue) = attached("T1 Actions", "T1A", pkg)
        val issues = """[{"id":"$issue"}]"""
        fun names(path: String) = json(http("POST", path, issues).second).map { it["name"].asText() }
        // all lists t1no even though its guard fails, whereas applicable keeps only the actions
        // whose guard passes.
        assertEquals(listOf("t1go", "t1no"), names("/actions/all"))
        assertEquals(listOf("t1go"), names("/actions/applicable"))
        assertEquals("t1go", json(http("POST", "/actions/apply/t1go", issues).second)["name"].asText())
        assertEquals("done", transactional { XdIssue.all().asSequence().single { it.entityId.toString() == issue }.summary })
        // Applying an action whose guard fails answers 404, the same as a command that does not
        // exist.
        assertEquals(listOf(404, 404), listOf("t1no", "t1zz").map { http("POST", "/actions/apply/$it", issues).first })
    }

    @Test
    fun `profiler over REST and JMX reflects the rules that ran`() {
        val (_, issue) = attached("T1 Profile", "T1F", importPackage("t1-prof", zip("p.js" to action("t1prof"))))
        fun run() = assertEquals(200, http("POST", "/actions/apply/t1prof", """[{"id":"$issue"}]""").first)
        fun profiling() = json(http("GET", "/admin/maintenance/workflowProfiler").second)["profiling"].asBoolean()
        assertEquals(204, http("POST", "/admin/maintenance/workflowProfiler/start").first)
        assertTrue(profiling())
        run()
        // The dump names each rule as package/rule, here t1-prof/p.
        assertTrue(http("GET", "/admin/maintenance/workflowProfiler/dump").second.contains("t1-prof/p"))
        // clear=true also empties the collected data, so the next dump no longer names the rule.
        assertEquals(204, http("POST", "/admin/maintenance/workflowProfiler/stop?clear=true").first)
        assertFalse(profiling())
        assertFalse(http("GET", "/admin/maintenance/workflowProfiler/dump").second.contains("t1-prof/p"))
        val mbs = ManagementFactory.getPlatformMBeanServer()
        // single() fails unless exactly one bean matches the name pattern.
        val bean = mbs.queryNames(ObjectName("*:name=WorkflowCPUProfiler,*"), null).single()
        mbs.invoke(bean, "startProfiling", null, null)
        run()
        mbs.invoke(bean, "dump", null, null)
        // MBeanServer.invoke picks the operation by its signature, so the parameter type
        // java.lang.Boolean must be named next to the argument.
        mbs.invoke(bean, "stop", arrayOf(true), arrayOf("java.lang.Boolean"))
        // The JMX dump writes to workflow-profile.txt in the log folder instead of answering with
        // the text.
        assertTrue(File(System.getProperty("jetbrains.youtrack.logDir"), "workflow-profile.txt").readText().contains("t1-prof/p"))
        // Stopping through JMX is seen over REST, so both routes act on one profiler state.
        assertFalse(profiling())
    }

    @Test
    fun `a failed check or required field during a REST call answers AssertApiError or FieldRequiredApiError`() {
        val pkg = importPackage("t1-err", zip("chk.js" to action("t1chk", "workflow.check(false, 'no');"),
            "req.js" to action("t1req", "ctx.issue.fields.required('Assignee', 'who?');"), "boom.js" to action("t1boom", "null.x;")))
        val (_, issue) = attached("T1 Errors", "T1E", pkg)
        val (s1, check) = http("POST", "/actions/apply/t1chk", """[{"id":"$issue"}]""")
        assertEquals(400, s1)
        // error_issue_id is T1E-1, the first issue of the project with key T1E, and
        // error_rule_name has the form package/rule.
        assertEquals(listOf("Assertion failed", "no", "workflow", "assert", "t1-err/chk", "T1E-1"),
            listOf("error_message", "error_description", "error_type", "error_workflow_type", "error_rule_name", "error_issue_id").map { json(check)[it].asText() })
        val (s2, req) = http("POST", "/actions/apply/t1req", """[{"id":"$issue"}]""")
        assertEquals(400, s2)
        // A required-field failure reports the field passed to required(), with the message
        // argument as its description.
        assertEquals(listOf("Field required", "who?", "Assignee", "require", "t1-err/req"),
            listOf("error_message", "error_description", "error_field", "error_workflow_type", "error_rule_name").map { json(req)[it].asText() })
        val (s3, boom) = http("POST", "/actions/apply/t1boom", """[{"id":"$issue"}]""")
        assertEquals(400, s3)
        // An uncaught script error also answers 400, with the JavaScript TypeError text in the
        // description.
        assertTrue(json(boom)["error_message"].asText().startsWith("Workflow rule t1-err/boom threw an exception when processing issue"), boom)
        assertTrue("TypeError" in json(boom)["error_description"].asText(), boom)
    }

    @Test
    fun `error equality ignores the draft flag and custom field id, not rule, issue, transitions or command`() {
        // a and its copy differ only in the fourth, Boolean argument, yet they are equal and have
        // equal hash codes; a change in description or issue id breaks equality.
        val a = AssertApiError("d", "r", "I-1", false)
        assertEquals(a, AssertApiError("d", "r", "I-1", true))
        assertEquals(a.hashCode(), AssertApiError("d", "r", "I-1", true).hashCode())
        assertNotEquals(a, AssertApiError("d", "r", "I-2"))
        assertNotEquals(a, AssertApiError("e", "r", "I-1"))
        // For FieldRequiredApiError the fifth and eighth arguments are ignored, while list order,
        // the seventh argument and the field name all count.
        val f = FieldRequiredApiError("d", "F", "r", "I-1", false, listOf("a", "b"), "c", "x")
        val same = FieldRequiredApiError("d", "F", "r", "I-1", true, listOf("a", "b"), "c", null)
        assertEquals(f, same)
        assertEquals(f.hashCode(), same.hashCode())
        assertNotEquals(f, FieldRequiredApiError("d", "F", "r", "I-1", false, listOf("b", "a"), "c"))
        assertNotEquals(f, FieldRequiredApiError("d", "F", "r", "I-1", false, listOf("a", "b"), "other"))
        assertNotEquals(f, FieldRequiredApiError("d", "G", "r", "I-1", false, listOf("a", "b"), "c"))
        // Errors of different classes are not equal, even with the same description, rule and
        // issue.
        assertNotEquals(AssertApiError("d", "r", "I-1") as Any, FieldRequiredApiError("d", "", "r", "I-1"))
    }
}
