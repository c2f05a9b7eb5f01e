// Stand-in for the host: the call form of localizer.
package jetbrains.youtrack.core.l10n

fun getLocalizer(): Localizer = localizer
