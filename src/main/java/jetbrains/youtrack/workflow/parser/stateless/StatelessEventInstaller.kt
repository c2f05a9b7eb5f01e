/*
 * Registers stateless action rules in the shared event tree, one event per rule. It is published
 * under a fixed bean name so that the translator can look it up. When the locale changes, each
 * rule whose event key differs from its key in the old locale is moved to its current key.
 */
package jetbrains.youtrack.workflow.parser.stateless

import java.util.Locale
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.workflow.model.ActionEvent
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StatelessActionRule
import jetbrains.youtrack.workflow.parser.EventInstaller
import jetbrains.youtrack.workflow.parser.EventTreeKey
import jetbrains.youtrack.workflow.persistence.getAttachedApplicableActionRules
import kotlinx.dnq.query.asSequence
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

private const val BEAN_NAME = "localActionsInstaller"

@Component(BEAN_NAME)
@LocalScoped
open class StatelessEventInstaller(@Autowired eventTreeKey: EventTreeKey) :
    EventInstaller<StatelessActionRule>(eventTreeKey, "StatelessEventInstaller", StatelessActionRule::class) {

    override fun getEvents(rule: StatelessActionRule): List<Event> = listOf(rule.event)
    override fun createFieldValue(entity: Event, matchingStart: Int): StatelessEventFieldValue =
            StatelessEventFieldValue(entity, matchingStart)

    /**
     * Only fromLocale is read; the new key comes from the event itself when addEvent registers it.
     */
    fun onLocaleChange(fromLocale: Locale, toLocale: Locale) {
        XdProject.all()
            .asSequence()
            .flatMap { it.getAttachedApplicableActionRules() }
            .distinct()
            .filter {
                val event = it.event as ActionEvent
                // Rules whose key matches the old-locale key are skipped, because their tree entry
                // is already correct.
                event.key != event.getKeyInLocale(fromLocale)
            }
            .forEach {
                val event = it.event as ActionEvent
                // The entry is removed under its old-locale key before it is re-added; without
                // this step the rule would stay reachable under both keys.
                removeEvent(event.getKeyInLocale(fromLocale), it)
                addEvent(it.event, it)
            }
    }
}
