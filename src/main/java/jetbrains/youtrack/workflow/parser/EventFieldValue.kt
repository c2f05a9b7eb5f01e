package jetbrains.youtrack.workflow.parser

import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.workflow.model.Event

/**
 * A command value naming an event; alias names the field it belongs to.
 */
abstract class EventFieldValue(override val fieldValue: Event, override val name: String, val alias: String,
                               val matchingStart: Int) : IFieldValue<Event> {
    abstract val aloneField: IField

    /**
     * The field the value was reached through, or the alone field when the event was named bare.
     */
    fun getCommandField(field: IField?): IField = field ?: aloneField
}
