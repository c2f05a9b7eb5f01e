/*
 * Runs scripted workflow rules for events and turns their failures into exceptions that users and
 * logs can read. handle and canHandleEvent each run a subclass hook (doHandle or
 * canReallyHandleEvent) inside runInContext. canHandleEvent also publishes the event context
 * through scriptingContextHolder for the length of the check. Script failures go through
 * wrapRuntimeException, which unwraps polyglot host exceptions and passes WorkflowException
 * through unchanged. Any other failure is logged and rebuilt as a localized or HTML message that
 * names someone to contact. Rules are equal when their fullName values match.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.ring.ringDataStore
import jetbrains.charisma.service.userService
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.api.workflow.WorkflowUILogicException
import jetbrains.youtrack.api.workflow.exceptions.UnknownFieldException
import jetbrains.youtrack.api.workflow.exceptions.WorkflowException
import jetbrains.youtrack.core.l10n.CompositeLocalizationObject
import jetbrains.youtrack.core.l10n.IdentityLocalizationObject
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.scripts.model.RequirementsContainer
import jetbrains.youtrack.scripts.model.ScriptingObject
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.workflow.persistent.WorkflowRuleRunner

import kotlinx.dnq.toXd

import mu.KLogger

import org.graalvm.polyglot.PolyglotException

import webr.framework.controller.BaseApplication
import webr.framework.function.HtmlStringUtil

abstract class Rule(name: String) : ScriptingObject(name), RequirementsContainer {

    override var requirements: List<TypeRequirement> = mutableListOf()

    /**
     * Defaults to the shared WorkflowRuleRunner logger, and subclasses may override it to log
     * elsewhere.
     */
    open val logger: KLogger
        get() = WorkflowRuleRunner.logger

    /**
     * The result of doHandle is returned as is, but the work runs inside runInContext.
     */
    fun handle(event: Event, context: EventContext): Boolean = runInContext {
        doHandle(event, context)
    }

    protected abstract fun doHandle(event: Event, context: EventContext): Boolean

    /**
     * This is set only by the title setter, and only when the assigned value is a valid
     * localization id.
     */
    private var titleLocalizationObject: LocalizationObject? = null

    /**
     * The raw value is always kept in the field. When the value is a localization id, the getter
     * returns the localized message instead. For example, assigning null clears both, so the
     * getter returns null.
     */
    var title: String? = null
        get() = titleLocalizationObject?.localizedMessage ?: field
        set(value) {
            if (value != null && localizer.isValidLocalizationId(value)) {
                titleLocalizationObject = LocalizationObject(value)
            } else {
                titleLocalizationObject = null
            }
            field = value
        }

    /**
     * The exception is unwrapped first. A polyglot host exception is replaced by the host
     * exception it carries, and a host exception that is not a RuntimeException is wrapped in one.
     * A WorkflowException is then returned without error logging. Every other exception is logged
     * at error level with the issue's readable id and turned into a LogicException.
     */
    protected fun wrapRuntimeException(e: RuntimeException, context: EventContext): LogicException {
        var rtException = if (e is PolyglotException && e.isHostException) {
            val hostException = e.asHostException()
            if (hostException is RuntimeException) hostException else RuntimeException(hostException)
        } else {
            e
        }
        return when (rtException) {
            //fully processed exceptions that are re-thrown
            is WorkflowException -> {
                logger.trace(rtException.message)
                rtException
            }
            //log exception and create JS-level exception
            else -> {
                val issue = context.issue.issue
                val issueReadableId = issue.getIdReadable()
                logger.error("Processing issue ${issueReadableId}:\n${rtException.message}", rtException)
                when {
                    // An empty context is checked before the type test, so it always yields only
                    // the contact-the-owner message, even when the exception is already localized.
                    context.isEmpty -> LocalizedLogicException(LocalizationObject("Rule.Contact_rule_owner_{0}_for_futher_information", authorOrRoot.visibleNameWithEmail), rtException)
                    rtException is LocalizedLogicException ->
                        rtException
                    else -> {
                        val header = LocalizationObject("Rule.Workflow_rule_{0}_threw_an_exception_when_processing_issue_{1}", fqName, "$issue ($issueReadableId)")
                        // During request processing, the user sees an HTML body built by
                        // getUIErrorMessage. Outside a request, the result is a plain localized
                        // text of three lines: the header, the exception message followed by a
                        // period, and the contact line.
                        if (BaseApplication.isInsideRequestProcessing()) {
                            WorkflowUILogicException(header.defaultMessage, getUIErrorMessage(rtException, context), fqName, rtException)
                        } else {
                            val l10nMessage = CompositeLocalizationObject()
                            val newLine = IdentityLocalizationObject("\n")
                            l10nMessage.append(header)
                            l10nMessage.append(newLine)
                            l10nMessage.append(IdentityLocalizationObject("${rtException.message}."))
                            l10nMessage.append(newLine)
                            l10nMessage.append(LocalizationObject("Rule.Contact_rule_owner_{0}_for_futher_information", authorOrRoot.visibleNameWithEmail))
                            LocalizedLogicException(l10nMessage, rtException)
                        }
                    }
                }
            }
        }
    }

    /**
     * The unwrapping matches the event variant. Failures other than WorkflowException are wrapped
     * in a RuntimeException that names the rule and the project's display name, and nothing is
     * logged here.
     */
    protected fun wrapRuntimeException(e: RuntimeException, context: SearchExecutionContext): Exception =
        when (val rtException =
            if (e is PolyglotException && e.isHostException) e.asHostException().let { it as? RuntimeException
                ?: RuntimeException(it) } else e
        ) {
            //fully processed exceptions that are re-thrown
            is WorkflowException -> {
                logger.trace(rtException.message)
                rtException
            }
            else -> {
                RuntimeException(
                    "Invocation of search function of rule ${fqName} failed when processing project ${context.project.displayName}",
                    rtException
                )
            }
        }


    /**
     * The context holder is cleared in finally, so a check that throws does not leave a stale
     * context on the thread.
     */
    fun canHandleEvent(event: Event, context: EventContext): Boolean = runInContext {
        scriptingContextHolder.set(context)
        try {
            canReallyHandleEvent(event, context)
        } finally {
            scriptingContextHolder.remove()
        }
    }

    protected abstract fun canReallyHandleEvent(event: Event, context: EventContext): Boolean

    companion object {

        /**
         * For a PolyglotException whose guest object is an exception, GraalVM's throwException
         * throws that guest exception rather than returning. If the guest object is not an
         * exception, the PolyglotException itself is returned. Any other Throwable is returned if
         * it is a RuntimeException and wrapped in one otherwise.
         */
        fun handleException(e: Throwable): RuntimeException =
            (if (e is PolyglotException) {
                with(e.guestObject) {
                    if (this != null && this.isException) {
                        throwException()
                    }
                }
                e
            } else {
                e as? RuntimeException ?: RuntimeException(e)
            })
    }

    private fun getUIErrorMessage(e: RuntimeException, context: EventContext): String {
        return if (e is UnknownFieldException) {
            getUnknownFieldErrorMessage(e, context)
        } else getRuntimeErrorMessage(e, context)
    }

    /**
     * The exception message is HTML-escaped and shown in bold. The contact line is left out when
     * the contact person is the logged-in user.
     */
    private fun getRuntimeErrorMessage(e: RuntimeException, context: EventContext): String {
        val project = context.issue.issue.project
        val contact = getContactPerson(project)

        val wfIdForMessage = getWfIdForMessage(project)
        val msg = "<span class=\"bold\">${HtmlStringUtil.html(e.message)}</span>"

        val msgSpan = localizer.localizedMsg("Rule.Workflow_{0}_reports_error_{1}", wfIdForMessage, msg)
        var msg2 = ""
        if (contact != loggedInUserOrNull?.toXd<XdUser>()) msg2 = getHtmlContact(contact)
        return "<span style=\"font-weight: normal\">$msgSpan<br/>$msg2</span>"
    }

    /**
     * Users with UPDATE access to the project get a link to its workflow tab. Other users get a
     * bold, escaped package name, with the full name in the title attribute.
     */
    private fun getWfIdForMessage(project: XdProject): String {
        return if (project.isAccessible(Operation.UPDATE, xdLoggedInUser)) {
            getHtmlLinkToEditWorkflow(project)
        } else
            "<span class=\"bold\" title=\"${HtmlStringUtil.html(fullName)}\">${HtmlStringUtil.html(fullName.pkg)}</span>"
    }

    private fun getUnknownFieldErrorMessage(e: UnknownFieldException, context: EventContext): String {

        val project = context.issue.issue.project

        val linkToEditWorkflow = getHtmlLinkToEditWorkflow(project)
        val linkToEditFields = getHtmlLinkToEditFields(project)

        val fieldName = e.fieldName
        // Issue fields keep their bare name. Other fields are prefixed with the entity type, so
        // entity type User and field login give "User.login".
        val fieldNameForMessage =
            fieldName.takeIf { e.isIssueField } ?: ("${e.entityType}.${e.fieldName}")

        val mainMessage = localizer.localizedMsg(
            "Rule.Workflow_{0}_requires_field_{1}that_is_not_attached_to_project_{2}",
            getWfIdForMessage(project),
            "<span class=\"bold\">${HtmlStringUtil.html(fieldNameForMessage)}</span>, ",
            if (project.isAccessible(Operation.UPDATE, xdLoggedInUser))
                linkToEditFields
            else
                "<span class=\"bold\">${HtmlStringUtil.html(project.name)}</span>"
        )

        // Users with UPDATE access get instructions with links for fixing the setup. Other users
        // get only the contact line.
        val contactMessage =
            if (project.isAccessible(Operation.UPDATE, xdLoggedInUser)) {
                localizer.localizedMsg(
                    "Rule.Detach_workflow_{0}_from_project_or_attach_custom_{1}_field_to_project_{2}",
                    linkToEditWorkflow,
                    "<span class=\"bold\">${HtmlStringUtil.html(fieldNameForMessage)}</span>",
                    linkToEditFields
                )
            } else getHtmlContact(getContactPerson(project))

        return "<span style=\"font-weight: normal\">$mainMessage<br/>$contactMessage</span>"
    }

    private fun getHtmlLinkToEditFields(project: XdProject): String =
        "<a href=\"${HtmlStringUtil.html("admin/editProject/${getRingId(project)}?tab=fields")}\">${HtmlStringUtil.html(project.name)}</a>"

    /**
     * trimMargin removes everything up to each "|", so the link markup is produced without the
     * source indentation.
     */
    private fun getHtmlLinkToEditWorkflow(project: XdProject): String = """
            |<a title="${HtmlStringUtil.html(fullName)}" href="${HtmlStringUtil.html("admin/editProject/${getRingId(project)}?tab=workflow")}">
                |${HtmlStringUtil.html(fullName.pkg)}
            |</a>
            |""".trimMargin()

    /**
     * If the Ring lookup throws or returns null, the project's entity id string is used in its
     * place.
     */
    private fun getRingId(project: XdProject): String {
        val projectRingId = try {
            ringDataStore.getProjectRingId(project)
        } catch (e: Throwable) {
            null
        }
        return projectRingId ?: project.entityId.toString()
    }

    /**
     * The project leader is used unless the leader is removed or has a blank email. In those cases
     * the workflow author or root is used.
     */
    private fun getContactPerson(project: XdProject): XdUser {
        val leader = project.leader
        return (if (leader.isRemoved || leader.email.isNullOrBlank()) null else leader) ?: authorOrRoot
    }

    private val author: XdUser?
        get() = xdScript.workflow.updatedBy

    /**
     * The workflow's updatedBy user is used only if that user has a non-blank email. Otherwise the
     * root user from userService is used.
     */
    private val authorOrRoot: XdUser
        get() = author?.takeIf { !it.email.isNullOrBlank() } ?: userService.root

    /**
     * With an email present, the contact is a mailto link whose subject is a localized message
     * naming the workflow package. Without one, the contact is just the escaped full name.
     */
    private fun getHtmlContact(contact: XdUser): String {
        val email = contact.email
        val nameOrMailHref = if (email.isNullOrBlank()) HtmlStringUtil.html(contact.fullName) else {
            val subj = localizer.localizedMsg("Rule.Problem_with_workflow", fullName.pkg)
            "<a href=\"${HtmlStringUtil.html("mailto:$email?subject=$subj")}\">${HtmlStringUtil.html(contact.fullName)}</a>"
        }
        return localizer.localizedMsg("Rule.Contact_project_admin_{0}", nameOrMailHref)
    }

    /**
     * Equality ignores the subclass. Two rules with the same fullName are equal, which keeps
     * equals consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is Rule -> false
            else -> fullName == other.fullName
        }
    }

    override fun hashCode() = fullName.hashCode()

    override fun toString() = "${javaClass.name}@${fullName}"
}
