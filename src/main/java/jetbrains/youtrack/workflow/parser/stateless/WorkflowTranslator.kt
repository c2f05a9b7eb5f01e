/*
 * Connects workflow actions to locale switching: on a change, it fetches the action installer by
 * its bean name and has it re-register action keys that differ from the old locale.
 */
package jetbrains.youtrack.workflow.parser.stateless

import java.util.Locale
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.ITranslator
import org.springframework.stereotype.Service

@Service
open class WorkflowTranslator : ITranslator {
    override fun toLocale(fromLocale: Locale, toLocale: Locale) {
        (ServiceLocator.getBean("localActionsInstaller") as StatelessEventInstaller)
                .onLocaleChange(fromLocale, toLocale)
    }

    override val ordinal: Int
        get() = 200
}
