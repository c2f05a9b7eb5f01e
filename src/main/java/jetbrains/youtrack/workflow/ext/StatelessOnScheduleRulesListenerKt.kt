/*
 * Looks up the listener bean by its registered name on each access, and the cast throws if the
 * bean has another type.
 */
@file:JvmName("StatelessOnScheduleRulesListenerKt")

package jetbrains.youtrack.workflow.ext

import jetbrains.springframework.configuration.runtime.ServiceLocator

val statelessOnScheduleRulesListener: StatelessOnScheduleRulesListener
    get() {
        return ServiceLocator.getBean("statelessOnScheduleRulesListener") as StatelessOnScheduleRulesListener
    }
