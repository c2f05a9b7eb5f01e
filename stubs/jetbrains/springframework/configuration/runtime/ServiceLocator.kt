// Stand-in for the host: bean lookup in the application's Spring context.
package jetbrains.springframework.configuration.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    /** The application's context; the start sets it before refreshing the context. */
    @Volatile
    lateinit var context: ApplicationContext

    @JvmStatic
    fun getBean(name: String): Any = context.getBean(name)

    fun <T> getBeansOfType(type: Class<T>): Collection<T> = context.getBeansOfType(type).values
}
