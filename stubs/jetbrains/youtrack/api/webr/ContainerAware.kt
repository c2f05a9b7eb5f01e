// Stand-in for the host: a bean that knows its bean container.
package jetbrains.youtrack.api.webr

import webr.framework.controller.BeanContainer

interface ContainerAware {
    val container: BeanContainer
}
