package jetbrains.youtrack.workflow.model

import java.util.Locale
import jetbrains.youtrack.core.l10n.localizer

/**
 * The event of an action rule: its command. A command that is a localization id is shown, and
 * typed, in the current locale.
 */
class ActionEvent(private val command: String) : Event(command) {
    override val name: String
        get() = if (localizer.isValidLocalizationId(command)) localizer.localizedMsg(command) else command

    fun getKeyInLocale(locale: Locale): String =
        (if (localizer.isValidLocalizationId(command)) localizer.localizedMsg(locale, command) else command).lowercase(Locale.ROOT)
}
