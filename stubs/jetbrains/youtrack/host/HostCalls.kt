// Stand-in for the host: the host's calls into the module (project creation and cloning, moves, locale, commands, custom-field REST, auto-unload, names).
package jetbrains.youtrack.host

import java.util.Locale
import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.plugin.StateMachineProvider
import jetbrains.charisma.customfields.rest.IssueCustomFieldPostProcessor
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.customfields.rest.ProjectCustomFieldPlugin
import jetbrains.charisma.customfields.rest.ProjectCustomFieldPluginExtension
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.service.userService
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.workflow.WorkflowNamesConverter
import jetbrains.youtrack.api.workflow.WorkflowProvider
import jetbrains.youtrack.api.workflow.configuration.IssueProjectChangeListener
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.currentUser
import jetbrains.youtrack.parser.api.CommandParser
import jetbrains.youtrack.persistent.ProjectCloneHandler
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

private fun <T> beans(type: Class<T>) = ServiceLocator.getBeansOfType(type)

/** Creates a project; the WorkflowProvider beans attach the auto-attached workflows. */
fun createProject(name: String, shortName: String, leader: XdUser = userService.root): XdProject = transactional {
    XdProject.new {
        this.name = name
        this.shortName = shortName
        this.leader = leader
    }.also { p -> beans(WorkflowProvider::class.java).forEach { it.attachAutoAttachedWorkflows(p) } }
}

/** Clones a project: its custom fields first, then the ProjectCloneHandler beans (those needing cloned fields last). */
fun cloneProject(source: XdProject, name: String, shortName: String): XdProject = transactional {
    val target = createProject(name, shortName, source.leader)
    source.customFields.asSequence().toList().forEach { f ->
        val copy = XdEntityType.byName(f.entity.type)!!.create().entity
        f.entity.getPropertyNames().forEach { copy.setProperty(it, f.entity.getProperty(it)!!) }
        f.entity.getLinkNames().forEach { n -> f.entity.getLink(n)?.let { copy.setLink(n, it) } ?: f.entity.getLinks(n).forEach { copy.addLink(n, it) } }
        copy.toXd<XdProjectCustomField>().project = target
    }
    beans(ProjectCloneHandler::class.java).sortedBy { it.prerequisites.ordinal }.forEach { it.clone(source, target) }
    target
}

/** Moves an issue to another project and tells the IssueProjectChangeListener beans. */
fun moveIssue(issue: XdIssue, project: XdProject) = transactional {
    issue.project = project
    ContextProvider.getContext().moveCommands += issue.entity to project.entity
    beans(IssueProjectChangeListener::class.java).forEach { it.projectChanged(issue) }
}

/** Switches the application's locale and tells the ITranslator beans, by ordinal. */
fun changeLocale(from: Locale, to: Locale) {
    localizer.locale = to
    transactional { beans(ITranslator::class.java).sortedBy { it.ordinal }.forEach { it.toLocale(from, to) } }
}

/** Applies a command (e.g. "State fix", an event name alone, "action <name>") to an issue, as the current user or root. */
fun applyCommand(issue: XdIssue, command: String, user: XdUser = currentUser ?: userService.root) = CommandParser.apply(issue, command, user)

fun canAutoUnload(): Boolean = transactional { beans(HostedAutoUnloadRestrictor::class.java).all { it.canAutoUnload() } }

val workflowNamesConverter: WorkflowNamesConverter get() = beans(WorkflowNamesConverter::class.java).single()

/** The plugin the custom-field REST shows under [name] for a project custom field. */
fun customFieldPlugin(field: ProjectCustomField, name: String = "workflow"): ProjectCustomFieldPlugin? =
    beans(ProjectCustomFieldPluginExtension::class.java).firstOrNull { it.getName() == name }?.get(field)

/** What the custom-field REST answers for an issue field: post-processed by every accepting post-processor. */
fun postProcess(field: IssueCustomField): IssueCustomField =
    beans(IssueCustomFieldPostProcessor::class.java).fold(field) { f, p -> if (p.isAcceptable(f)) p.postProcess(f) else f }

val stateMachineProvider: StateMachineProvider get() = ServiceLocator.getBean("stateMachineProvider") as StateMachineProvider
