// Stand-in for the host: the Jersey application of the module's REST resources, served at /api.
package jetbrains.youtrack.gaprest

import com.fasterxml.jackson.databind.ObjectMapper
import java.lang.reflect.*
import javax.ws.rs.container.*
import javax.ws.rs.core.*
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.WebApplicationException
import javax.ws.rs.ext.*
import jetbrains.charisma.persistent.GapContext
import jetbrains.charisma.service.userService
import jetbrains.charisma.workflow.gaprest.AssertApiError
import jetbrains.charisma.workflow.gaprest.FieldRequiredApiError
import jetbrains.charisma.workflow.gaprest.WorkflowsResource
import jetbrains.gap.resource.Json
import jetbrains.gap.resource.error.ApiError
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.workflow.WorkflowUILogicException
import jetbrains.youtrack.api.workflow.exceptions.AssertException
import jetbrains.youtrack.api.workflow.exceptions.FieldRequiredException
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.security.currentUser
import jetbrains.youtrack.workflow.gaprest.BatchIssueActionsResource
import org.glassfish.jersey.internal.inject.AbstractBinder
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.spi.internal.ResourceMethodInvocationHandlerProvider

/** Marks resources and entities for the host's own clients. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RestInternal

/** Requests run as root in a fresh REST context; JSON unless the client names another type than HTML or images. */
@PreMatching
private class RequestScope : ContainerRequestFilter, ContainerResponseFilter {
    @field:Context
    private lateinit var servletResponse: HttpServletResponse

    override fun filter(request: ContainerRequestContext) {
        GapContext.reset()
        currentUser = userService.root
        if (request.acceptableMediaTypes.all { it.isWildcardSubtype || it.type == "text" && it.subtype == "html" || it.type == "image" })
            request.headers.putSingle(HttpHeaders.ACCEPT, "application/json, */*;q=0.9")
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        currentUser = null
        // a void method that wrote its own answer (a download)
        if (response.status == 204 && servletResponse.contentType != null) servletResponse.flushBuffer()
    }
}

private fun error(status: Int, body: Any): Response = Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(body).build()

/** Keeps the status; an answer without a body gets an ApiError. */
private class WebErrorMapper : ExceptionMapper<WebApplicationException> {
    override fun toResponse(e: WebApplicationException): Response = if (e.response.hasEntity()) e.response else
        Response.fromResponse(e.response).type(MediaType.APPLICATION_JSON_TYPE).entity(ApiError(e.message ?: "")).build()
}

private class AssertMapper : ExceptionMapper<AssertException> {
    override fun toResponse(e: AssertException) =
        error(400, AssertApiError(e.message ?: "", e.ruleName, e.issue.idReadable, e.issue.isDraft))
}

private class FieldRequiredMapper : ExceptionMapper<FieldRequiredException> {
    override fun toResponse(e: FieldRequiredException) =
        error(400, FieldRequiredApiError(e.message ?: "", e.fieldName, e.ruleName, e.issue.idReadable, e.issue.isDraft))
}

private class WorkflowUIMapper : ExceptionMapper<WorkflowUILogicException> {
    override fun toResponse(e: WorkflowUILogicException) = error(400, ApiError(e.message ?: "", e.uiMessage))
}

/** Each resource method runs in a transaction; what its flush throws is answered like what the method throws. */
private val inTransaction = ResourceMethodInvocationHandlerProvider {
    InvocationHandler { resource, method, args ->
        try {
            transactional { method.isAccessible = true; method.invoke(resource, *(args ?: emptyArray())) }
        } catch (e: InvocationTargetException) {
            throw e
        } catch (e: Exception) {
            throw InvocationTargetException(e)
        }
    }
}

fun createResourceConfig(): ResourceConfig = ResourceConfig()
    .register(WorkflowsResource::class.java)
    .register(BatchIssueActionsResource::class.java)
    .register(ServiceLocator.getBean("workflowProfilerResource"))
    .register(JacksonFeature::class.java)
    .register(object : ContextResolver<ObjectMapper> {
        override fun getContext(type: Class<*>?) = Json.mapper
    })
    .register(RequestScope())
    .register(WebErrorMapper())
    .register(AssertMapper())
    .register(FieldRequiredMapper())
    .register(WorkflowUIMapper())
    .register(object : AbstractBinder() {
        override fun configure() {
            bind(inTransaction).to(ResourceMethodInvocationHandlerProvider::class.java)
        }
    })
