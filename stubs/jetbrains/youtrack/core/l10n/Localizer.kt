// Stand-in for the host: localization from the message bundles on the classpath, formatted with MessageFormat.
package jetbrains.youtrack.core.l10n

import java.text.MessageFormat
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import jetbrains.mps.webr.runtime.templateComponent.LogicException

private val bundles = listOf("jetbrains/youtrack/workflow/messages", "host-messages")

class Localizer {
    /** The locale of the application; the host's locale change sets it. */
    @Volatile
    var locale: Locale = Locale.ENGLISH
    private val cache = ConcurrentHashMap<Locale, Properties>()

    /** The base bundles, then those of the locale's language over them. */
    private fun messages(l: Locale) = cache.getOrPut(l) {
        Properties().also { p ->
            for (suffix in listOf("", "_" + l.language)) for (b in bundles) {
                Localizer::class.java.classLoader.getResources("$b$suffix.properties").asSequence()
                    .forEach { url -> url.openStream().reader(Charsets.UTF_8).use { p.load(it) } }
            }
        }
    }

    fun isValidLocalizationId(id: String) = messages(locale).containsKey(id)

    fun localizedMsg(key: String, vararg args: Any?): String = localizedMsg(locale, key, *args)

    /** The text of [key] in [l] with the arguments filled in; a missing key gives the key itself. */
    fun localizedMsg(l: Locale, key: String, vararg args: Any?): String =
        messages(l).getProperty(key)?.let { MessageFormat(it, l).format(args) } ?: key
}

val localizer = Localizer()

open class LocalizationObject(val key: String, vararg val args: Any?) {
    open val localizedMessage: String? get() = localizer.localizedMsg(key, *args)
    open val defaultMessage: String get() = localizer.localizedMsg(Locale.ENGLISH, key, *args)
}

class CompositeLocalizationObject : LocalizationObject("") {
    private val parts = mutableListOf<LocalizationObject>()
    fun append(part: LocalizationObject) {
        parts += part
    }

    override val localizedMessage get() = parts.joinToString("") { it.localizedMessage ?: "" }
    override val defaultMessage get() = parts.joinToString("") { it.defaultMessage }
}

class IdentityLocalizationObject(private val text: String) : LocalizationObject(text) {
    override val localizedMessage get() = text
    override val defaultMessage get() = text
}

class LocalizedLogicException(val localizationObject: LocalizationObject, cause: Throwable? = null) :
    LogicException(localizationObject.localizedMessage, cause)
