/*
 * Registers the events of state machine rules under the shared event tree key so that commands can
 * match them. It wraps each matched event in a StatefulEventFieldValue that records where the
 * match began in the input.
 */
package jetbrains.youtrack.workflow.parser.statefull

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.parser.EventInstaller
import jetbrains.youtrack.workflow.parser.EventTreeKey
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@LocalScoped
@Component
class StatefulEventInstaller(@Autowired eventTreeKey: EventTreeKey) : EventInstaller<StateMachine>(eventTreeKey,
        "StatefulEventInstaller", StateMachine::class) {
    /**
     * Every event in the machine's events map is installed; only the map's values are used, not
     * its keys.
     */
    override fun getEvents(rule: StateMachine): Iterable<Event> = rule.events.values
    override fun createFieldValue(entity: Event, matchingStart: Int): StatefulEventFieldValue =
            StatefulEventFieldValue(entity, matchingStart)
}
