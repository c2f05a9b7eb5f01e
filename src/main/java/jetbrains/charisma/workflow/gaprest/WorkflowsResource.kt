/*
 * Serves the admin workflows REST endpoints over script packages, each exposed as a Workflow
 * entity. It handles listing with an optional language filter, lookup by package name, import of
 * an uploaded zip archive, application of quick fixes to validation problems, and download of a
 * package as a zip file. Import and download both go through a temporary file, which is deleted
 * once the request is done with it. Read endpoints require UPDATE_PROJECT or ADMIN_READ_APP.
 * Updates and fixes require UPDATE_PROJECT or ADMIN_UPDATE_APP.
 */
package jetbrains.charisma.workflow.gaprest

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.StreamingOutput

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.main.size
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.scripts.gaprest.ScriptPackage
import jetbrains.youtrack.scripts.gaprest.assertValidModuleName
import jetbrains.youtrack.scripts.model.loadedScriptingObjectsLocal
import jetbrains.youtrack.scripts.persistent.XdPackageLanguage
import jetbrains.youtrack.scripts.persistent.XdScriptPackage

import kotlin.io.use
import kotlin.text.contains
import kotlin.text.substringAfter
import kotlin.text.substringBefore
import kotlin.text.substringBeforeLast

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.fileupload.FileItemStream
import org.apache.commons.fileupload.servlet.ServletFileUpload
import org.apache.commons.io.IOUtils

@Path("admin/workflows")
class WorkflowsResource : XodusRootEntitySequenceResource(
        gapStoreProvider, SimpleTypeMapping(XdScriptPackage, Workflow::class.java), defaultSecurityFilter) {

    /**
     * Reading is allowed if the user can update projects or read application settings; otherwise
     * assertAccess receives false.
     */
    override fun assertAccess() {
        val currentUser = xdLoggedInUser
        assertAccess(currentUser.hasPermission(Permission.UPDATE_PROJECT) || currentUser.hasPermission(Permission.ADMIN_READ_APP))
    }

    /**
     * Writing needs UPDATE_PROJECT or ADMIN_UPDATE_APP, so ADMIN_READ_APP alone grants no write
     * access.
     */
    override fun assertUpdateAccess() {
        val currentUser = xdLoggedInUser
        assertAccess(currentUser.hasPermission(Permission.UPDATE_PROJECT) || currentUser.hasPermission(Permission.ADMIN_UPDATE_APP))
    }

    /**
     * Delegates unchanged; createZip searches this full sequence.
     */
    override fun getAll(): Sequence<DatabaseEntity> {
        return super.getAll()
    }

    override fun filterAll(query: String?): Sequence<DatabaseEntity> {
        // A non-empty query selects packages by language, given as "language:<name>" or JS by default
        return if (!query.isNullOrEmpty()) {
            // For example, "Language:JS,x" is lowercased to "language:js,x", then cut after
            // "language:" and before the first comma, which gives "js". A query without
            // "language:" falls back to "JS".
            val language = (if (query.contains("language:", ignoreCase = true)) query.toLowerCase(Locale.ROOT).substringAfter("language:").substringBefore(",") else null)
                    ?: "JS"
            // A language name that fromString does not recognise ends the request with 400.
            val packageLanguage = XdPackageLanguage.fromString(language)
                    ?: throw BadRequestException("Unknown package language: $language")
            // Unlike the unfiltered path, this path checks READ access on each wrapped package and
            // drops the ones that fail.
            XdScriptPackage
                    .query(XdScriptPackage::language eq packageLanguage)
                    .asSequence()
                    .map { XodusDatabase.wrap(Workflow::class.java, it.entity) as Workflow }
                    .filter { it.canAccess(Operation.READ) }
        } else super.filterAll(query)
    }

    /**
     * A single streaming parser is shared by all import requests, and parts are read straight from
     * the request.
     */
    private val fileUpload = ServletFileUpload()

    /**
     * Exposes the restore status as a single-value sub-resource.
     */
    @Path("restoreStatus")
    fun restoreStatus(): Resource<WorkflowsRestoreStatus> {
        return SingleValueWithSubResources(WorkflowsRestoreStatus())
    }

    @POST
    @Path("import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    fun import(@Context request: HttpServletRequest): DatabaseEntity {
        // Only the first multipart item is imported, and any further parts are ignored.
        val fileItemIterator = fileUpload.getItemIterator(request)
        if (fileItemIterator.hasNext()) {
            val fileItem = fileItemIterator.next() as FileItemStream
            // The upload is copied to disk first because ZipFile needs a file it can read at
            // random positions.
            val file = File.createTempFile("youtrack-", "-workflow-import.tmp")
            FileOutputStream(file).use { IOUtils.copy(fileItem.openStream(), it) }
            // The file name is checked only after the copy, so the temporary file is deleted
            // before the error is thrown.
            if (fileItem.name == null) {
                file.delete()
                throw BadRequestException("Workflow archive file name is missing from Content-Disposition")
            }
            try {
                // For example, "my-flow.zip" becomes the package name "my-flow", while a name with
                // no dot is kept whole.
                val name = fileItem.name.substringBeforeLast(".")
                // Name rules are enforced only when no package with this name exists yet; an
                // existing package is updated without these checks.
                if (XdScriptPackage.find(name) == null) {
                    ScriptPackage.assertNameForUserWorkflow(name)
                    assertValidModuleName(name)
                }
                // The archive is closed before the resulting entity is wrapped.
                val imported = ZipFile(file).use { zip ->
                    XdScriptPackage.update(name, zip, false)
                }
                return typeMapping.wrap(imported.entity)
            } catch (e: SecurityException) {
                throw ForbiddenException(e.message)
            } catch (e: IOException) {
                e.printStackTrace()
                throw BadRequestException(e.message)
            } finally {
                file.delete()
            }
        }
        // Reached when the multipart body has no parts.
        throw BadRequestException("No files uploaded for import")
    }

    @POST
    @Path("fix")
    @Consumes(MediaType.APPLICATION_JSON)
    fun fixProblems(problemsToFix: List<RuleProblem>) {
        // Same check as assertUpdateAccess.
        val currentUser = xdLoggedInUser
        assertAccess(currentUser.hasPermission(Permission.UPDATE_PROJECT) || currentUser.hasPermission(Permission.ADMIN_UPDATE_APP))

        val problems = loadedScriptingObjectsLocal.validationProblems
        for (problemToFix in problemsToFix) {
            // Problems are processed in order. A missing id aborts with 404, but fixes already
            // applied for earlier items are not undone.
            val localProblem = problems.firstOrNull { it.id == problemToFix.id }
                    ?: throw NotFoundException("Workflow problem with id ${problemToFix.id} is nowhere to be found")
            // A problem is fixed only if every one of its quick fixes is permitted. If the counts
            // differ, the request fails with 403.
            if (localProblem.permittedFixes.size != localProblem.quickFixes.size) {
                throw ForbiddenException("Not allowed to apply the fix for the workflow problem ${localProblem.id}")
            }
            for (fix in localProblem.permittedFixes) {
                fix.apply()
            }
        }
    }

    @GET
    @Path("jetbrains/{name}")
    @Produces("application/zip")
    fun getProvidedZip(@PathParam("name") name: String) = createZip("@jetbrains/$name")

    /**
     * The id is tried first as a package name, and the generic lookup is used only if no package
     * matches.
     */
    override fun getElementById(id: String): Any {
        val xsp = XdScriptPackage.find(id)
        if (xsp != null) {
            return getElementResource(XodusDatabase.wrap(Workflow::class.java, xsp.entity))
        }

        return super.getElementById(id)
    }

    override fun getElementResource(element: DatabaseEntity): Any {
        // The element resource is extended so that a GET on the element itself returns its zip
        // archive.
        return object : RootSequenceElementResource<DatabaseEntity>(element, this), DelegateBasedSubResourceGetter<DatabaseEntity> {
            @GET
            @Produces("application/zip")
            fun getProvidedZip() = createZip((element as Workflow).name)
        }
    }

    /**
     * The search is linear over all packages, skips those the user cannot access, and compares
     * names case-insensitively.
     */
    private fun createZip(id: String): Response {
        val workflow = (getAll()
                .filter { it is Workflow && it.canAccess() }
                .firstOrNull { (it as Workflow).name.equals(id, ignoreCase = true) }
                ?: throw elementNotFound(id)) as Workflow
        // The id is used as the temp-file prefix; File.createTempFile rejects prefixes shorter
        // than three characters.
        val file = File.createTempFile(id, ".zip")

        try {
            workflow.xdEntity.zipToFile(file)
        } catch (e: Throwable) {
            if (!file.delete()) {
                file.deleteOnExit()
            }
            throw if (e is RuntimeException) e else RuntimeException(e)
        }
        // The archive is removed once it has been sent.
        return Response.ok(StreamingOutput { out -> try { file.inputStream().use { it.copyTo(out) } } finally { file.delete() } })
                .header("Content-Disposition", "attachment; filename=\"${workflow.name}.zip\"")
                .build()
    }
}
