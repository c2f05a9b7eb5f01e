/*
 * Represents a stateless action event as a command value. It decides whether the event may be
 * offered for the current selection, and it builds the executor that later runs it. The value's
 * alias is the command alias of the predefined action field, and all instances share one
 * standalone field.
 */
package jetbrains.youtrack.workflow.parser.stateless

import jetbrains.charisma.keyword.getPredefinedFieldAction
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.plugin.getIssueActionsProviders
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.parser.EventFieldValue

open class StatelessEventFieldValue(event: Event, matchingStart: Int) : EventFieldValue(event, event.name,
        commandAlias(), matchingStart) {
    override val aloneField: IField
        get() = ALONE_FIELD

    @Deprecated("")
    override fun canCreateExecutor(context: IContext,
                                   commandType: PredefinedCommandType?,
                                   field: IField?,
                                   isSuggest: Boolean): Boolean {
        // Each check below returns false as soon as it fails, so the value is offered only when
        // all of them pass.
        if (!super.canCreateExecutor(context, commandType, field, isSuggest)) {
            return false
        }

        // A value aimed at any field other than the predefined action field is rejected; a null
        // field is accepted.
        if (field != null && field != getPredefinedFieldAction()) {
            return false
        }
        // The user must be allowed to update the selected issues, as the context reports.
        if (!context.isSelectedIssuesAccessible(Operation.UPDATE)) {
            return false
        }

        // Finally, an action applicable to the selected issues must have this value's name, which
        // is the same name match the executor uses.
        return context
                .selectedIssues
                .run { getIssueActionsProviders().getApplicableActions(this) }
                .any { it.name == name }
    }

    override fun create(commandList: ICommandList,
                        commandType: PredefinedCommandType?,
                        field: IField?, ctx: IContext): ICommandExecutor {
        // The stored field value is the event given to the constructor, so the cast holds.
        return StatelessEventCommandExecutor(getCommandField(field), fieldValue as Event)
    }

    companion object {
        private val ALONE_FIELD = StatelessEventAloneCustomField()

        private fun commandAlias(): String {
            // Throws if the predefined action field has no command alias, because first with a
            // predicate fails when nothing matches.
            return getPredefinedFieldAction().aliases.first { it.isCommand }.alias
        }
    }
}
