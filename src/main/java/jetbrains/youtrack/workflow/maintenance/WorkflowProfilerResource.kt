/*
 * Admin REST endpoints that report, start, download and stop the workflow profiler. Every handler
 * calls assertAccess before acting, and canAccess grants access only to users with
 * ADMIN_UPDATE_APP. Start, dump and stop are recorded in the security log.
 */
package jetbrains.youtrack.workflow.maintenance

import javax.servlet.http.HttpServletResponse
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.Secured
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.rest.HttpDataExportTrait
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.RestInternal

import org.springframework.stereotype.Service

@Service
@RestInternal
@Path("admin/maintenance/workflowProfiler")
@Produces("application/json")
class WorkflowProfilerResource : Resource<WorkflowProfilerInfo>, HttpDataExportTrait, Secured {
    /**
     * The bean is looked up by name on every read. The cast throws if the bean named
     * workflowProfiler is not a WorkflowProfiler.
     */
    private val workflowProfiler: WorkflowProfiler
        get() = ServiceLocator.getBean("workflowProfiler") as WorkflowProfiler

    @GET
    fun get(): WorkflowProfilerInfo {
        assertAccess()
        val info = WorkflowProfilerInfo()
        info.profiling = workflowProfiler.getProfiling()
        return info
    }

    @POST
    @Path("/start")
    fun start() {
        assertAccess()
        securityLogger.info("Starting profiling workflow")
        workflowProfiler.startProfiling()
    }

    @GET
    @Path("/dump")
    fun dump(@Context response: HttpServletResponse): Unit {
        assertAccess()
        securityLogger.info("Dumping workflow profile")
        val result = workflowProfiler.dump()
        // Headers are set before the body is written, so the dump arrives as an uncached UTF-8
        // attachment named by the profiler.
        response.noCache().withUtf8().withMime("application/text").withAttachment(workflowProfiler.getFileName())
        val os = response.getOutputStream()
        os.write(result.toByteArray(Charsets.UTF_8))
    }

    @POST
    @Path("/stop")
    fun clear(@QueryParam("clear") clear: Boolean?) {
        assertAccess()
        // A missing clear parameter becomes false, whereas the JMX stop forwards null.
        val clearData = clear ?: false
        securityLogger.info("Clearing workflow profile. Clear data: ${clearData}")
        workflowProfiler.stop(clearData)
    }

    companion object : KSecurityLogging()

    override fun canAccess(): Boolean {
        return xdLoggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
    }
}
