// Stand-in for the host: the example host. Starts the store's root user, the Spring context, the application states and the REST server.
package jetbrains.youtrack.host

import java.lang.management.ManagementFactory
import java.net.InetSocketAddress
import java.util.EnumSet
import java.util.function.Supplier
import javax.servlet.DispatcherType
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.event.EventIssueListener
import jetbrains.charisma.event.EventProducerManager
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateListener
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.ring.RingTeamApi
import jetbrains.youtrack.api.workflow.configuration.AfterWorkflowListener
import jetbrains.youtrack.api.workflow.configuration.BeforeWorkflowListener
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.createResourceConfig
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.refactoring.RefactoringList
import jetbrains.youtrack.scheduling.quartzJobProcessor
import jetbrains.youtrack.scripts.checker.ApplicabilityCheck
import jetbrains.youtrack.scripts.checker.RequirementsCheck
import jetbrains.youtrack.scripts.model.LoadedScriptingObjectsLocal
import kotlinx.dnq.query.asSequence
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.FilterHolder
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.glassfish.jersey.servlet.ServletContainer
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader
import org.springframework.context.support.GenericApplicationContext
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter
import org.springframework.jmx.support.RegistrationPolicy
import webr.framework.controller.BaseApplication

/** A running host: its Spring context and its REST server at [url]. */
class Host internal constructor(val context: GenericApplicationContext, private val server: Server, private val lifecycle: List<AppLifecycleListener>) {
    val port: Int get() = (server.connectors[0] as ServerConnector).localPort
    val url: String get() = "http://127.0.0.1:$port/api"

    fun join() = server.join()

    fun stop() {
        server.stop()
        lifecycle.asReversed().forEach { it.stop() }
        quartzJobProcessor.shutdown()
        context.getBeansOfType(TransientStoreSessionListener::class.java).values.forEach { transientEntityStore.removeListener(it) }
        context.close()
    }
}

private class ProjectTeams : RingTeamApi {
    override fun getProjectTeam(project: XdProject): XdUserGroup? = project.team
}

/** Each REST request starts a fresh context and counts as request processing. */
private class RequestFilter : Filter {
    override fun init(filterConfig: FilterConfig?) {}
    override fun destroy() {}
    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        ContextProvider.reset()
        BaseApplication.processRequest { chain.doFilter(request, response) }
    }
}

/** Starts the host on [port] (0: a free one). */
fun startHost(port: Int = Integer.getInteger("port", 8080)): Host {
    if (System.getProperty("jetbrains.youtrack.logDir") == null) System.setProperty("jetbrains.youtrack.logDir", System.getProperty("java.io.tmpdir"))
    transactional {
        if (XdUser.all().asSequence().none { it.login == "root" }) XdUser.new { login = "root"; fullName = "root"; isRoot = true }
    }
    val ctx = GenericApplicationContext()
    XmlBeanDefinitionReader(ctx).loadBeanDefinitions("classpath:jetbrains/youtrack/workflow/workflow.xml")
    fun <T> bean(name: String, type: Class<T>, make: () -> T) = ctx.registerBean(name, type, Supplier(make))
    bean("ringTeamApi", RingTeamApi::class.java) { ProjectTeams() }
    bean("eventIssueListener", EventIssueListener::class.java) { EventIssueListener() }
    bean("eventProducerManager", EventProducerManager::class.java) { EventProducerManager() }
    bean("beforeWorkflowListener", BeforeWorkflowListener::class.java) { object : BeforeWorkflowListener {} }
    bean("afterWorkflowListener", AfterWorkflowListener::class.java) { object : AfterWorkflowListener {} }
    bean("loadedScriptingObjectsLocal", LoadedScriptingObjectsLocal::class.java) { LoadedScriptingObjectsLocal() }
    bean("requirementsCheck", ApplicabilityCheck::class.java) { RequirementsCheck() }
    bean("workflowParametrization", FeatureFlag::class.java) { FeatureFlag(true) }
    bean("mbeanExporter", AnnotationMBeanExporter::class.java) {
        AnnotationMBeanExporter().apply { setServer(ManagementFactory.getPlatformMBeanServer()); setRegistrationPolicy(RegistrationPolicy.REPLACE_EXISTING) }
    }
    ServiceLocator.context = ctx
    ctx.refresh()

    fun enter(state: ApplicationState) = ctx.getBeansOfType(ApplicationStateListener::class.java).values.forEach { it.changed(state) }
    enter(ApplicationState.APP_LIFECYCLE_START)
    val lifecycle = ctx.getBeansOfType(AppLifecycleListener::class.java).values.toList().onEach { it.start() }
    enter(ApplicationState.USER_SERVICE_INITIALIZED)
    ctx.getBeansOfType(RefactoringList::class.java).values.flatMap { it.refactorings }.forEach { r ->
        transactional { if (!r.isApplied) r.apply() }
    }
    enter(ApplicationState.RUNNING)

    val server = Server(InetSocketAddress("127.0.0.1", port))
    server.handler = ServletContextHandler(ServletContextHandler.NO_SESSIONS).apply {
        addFilter(FilterHolder(RequestFilter()), "/api/*", EnumSet.of(DispatcherType.REQUEST))
        addServlet(ServletHolder(ServletContainer(createResourceConfig())), "/api/*")
    }
    server.start()
    return Host(ctx, server, lifecycle)
}

fun main() {
    val host = startHost()
    Runtime.getRuntime().addShutdownHook(Thread { host.stop() })
    println("Serving ${host.url} (Ctrl-C stops)")
    host.join()
}
