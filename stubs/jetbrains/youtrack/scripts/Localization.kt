// Stand-in for the host: localization keys of the scripting layer.
package jetbrains.youtrack.scripts

object Localization {
    const val cantSetValue = "jetbrains.youtrack.scripts.Localization.cantSetValue"
}
