/*
 * A base for commands that send a workflow event to an issue. Execute hands the issue straight to
 * the subclass's handleEvent. The presentation shows a localized send label followed by the event
 * name in bold HTML.
 */
package jetbrains.youtrack.workflow.parser

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.workflow.Localization
import jetbrains.youtrack.workflow.model.Event

abstract class EventCommandExecutor(private val _field: IField?, val event: Event) : ICommandExecutor {

    override fun getField() = _field

    override fun execute(issue: XdIssue) {
        handleEvent(issue)
    }

    protected abstract fun handleEvent(issue: XdIssue)

    override fun getPresentation() = Localization.sendAction() + " <span class=\"bold\">" + event.name + "</span>"

    override fun getDebugDescription() = event.name

    override val isTailCommand: Boolean
        get() = true
}
