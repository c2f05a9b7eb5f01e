/*
 * Ties scheduled rules to the application lifecycle: start does nothing, while stop calls
 * stopRules on the injected StatelessOnScheduleRulesListener, which Spring must set before stop
 * runs.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.annotations.LocalScoped
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@LocalScoped
@Component
class AppLifecycleListenerImpl : AppLifecycleListener {

    @Autowired
    lateinit var statelessOnScheduleRulesListener: StatelessOnScheduleRulesListener

    override fun start() {
    }

    override fun stop() {
        statelessOnScheduleRulesListener.stopRules()
    }

}
