// Stand-in for the host: translators called on a locale change, localized users and localized-text delegates.
package jetbrains.youtrack.api.l10n

import java.util.Locale
import jetbrains.youtrack.core.l10n.localizer
import kotlin.properties.ReadOnlyProperty

interface ITranslator {
    fun toLocale(fromLocale: Locale, toLocale: Locale)
    val ordinal: Int
}

interface LocalizedUser {
    fun localize()
}

/** A property whose value gives the text of [key] in the current locale. */
fun localize0(key: String) = ReadOnlyProperty<Any?, () -> String> { _, _ -> { localizer.localizedMsg(key) } }

/** Like [localize0], the one argument fills `{0}`. */
fun localize1(key: String) = ReadOnlyProperty<Any?, (Any?) -> String> { _, _ -> { arg -> localizer.localizedMsg(key, arg) } }
