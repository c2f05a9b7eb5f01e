// Stand-in for the host: configuration parameters, read from system properties.
package jetbrains.charisma.main.config

object ConfigurationParameter {
    fun getParameter(name: String): String? = System.getProperty(name)
}
