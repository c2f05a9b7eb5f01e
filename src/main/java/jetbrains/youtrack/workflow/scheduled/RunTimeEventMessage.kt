/*
 * Supplies the log message for a time event whose state field has no state machine. The text is
 * built only when invoked.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.workflow.model.TimeEvent

internal class RunTimeEventMessage(private val timeEvent: TimeEvent) : () -> Any? {

    override fun invoke(): Any? {
        return "Can't find statemachine for field [${timeEvent.stateFieldName}]"
    }

}
