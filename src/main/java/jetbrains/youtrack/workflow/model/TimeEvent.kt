package jetbrains.youtrack.workflow.model

/**
 * Fires period ms after the state is entered. The name holds every part, so it is stored as the
 * scheduled event's text and parsed back by [parse].
 */
class TimeEvent(val stateMachineName: String, val stateFieldName: String, val stateName: String, val period: Long) :
    Event(listOf(stateMachineName, stateFieldName, stateName, period).joinToString(SEPARATOR)) {

    companion object {
        private const val SEPARATOR = "\n"

        fun parse(event: String): TimeEvent? = event.split(SEPARATOR).takeIf { it.size == 4 }?.let {
            TimeEvent(it[0], it[1], it[2], it[3].toLongOrNull() ?: return null)
        }
    }
}
