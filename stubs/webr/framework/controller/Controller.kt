// Stand-in for the host: the web application's request flag and bean container.
package webr.framework.controller

import jetbrains.springframework.configuration.runtime.ServiceLocator

object BaseApplication {
    private val inRequest = ThreadLocal<Boolean>()

    /** True while a REST request runs on this thread. */
    @JvmStatic
    fun isInsideRequestProcessing() = inRequest.get() == true

    fun <T> processRequest(block: () -> T): T {
        inRequest.set(true)
        try {
            return block()
        } finally {
            inRequest.remove()
        }
    }
}

class BeanContainer {
    fun getBean(name: String): Any = ServiceLocator.getBean(name)
}

object WebLocalScope {
    private val container = BeanContainer()

    @JvmStatic
    fun getContainer() = container
}
