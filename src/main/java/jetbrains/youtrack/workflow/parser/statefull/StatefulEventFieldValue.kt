package jetbrains.youtrack.workflow.parser.statefull

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.workflow.Localization
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.parser.EventFieldValue

open class StatefulEventFieldValue(event: Event, matchingStart: Int) : EventFieldValue(event, event.name,
        Localization.event(), matchingStart) {
    override val aloneField: IField
        get() = ALONE_FIELD

    /**
     * Reached through a prototyped field, the event goes to that field's state machine; named bare,
     * to the machine the issue and event select.
     */
    override fun create(commandList: ICommandList,
                        commandType: PredefinedCommandType?,
                        field: IField?, ctx: IContext): ICommandExecutor {
        return StatefulEventCommandExecutor(getCommandField(field), fieldValue, field?.prototype)
    }

    companion object {
        private val ALONE_FIELD = StatefulEventAloneCustomField()
    }
}
