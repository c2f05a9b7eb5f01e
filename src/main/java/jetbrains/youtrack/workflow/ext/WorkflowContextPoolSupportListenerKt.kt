/*
 * Fetches the pool listener bean by name from ServiceLocator on every read, and the cast throws if
 * the bean has another type.
 */
@file:JvmName("WorkflowContextPoolSupportListenerKt")

package jetbrains.youtrack.workflow.ext

import jetbrains.springframework.configuration.runtime.ServiceLocator

val workflowContextPoolSupportListener: WorkflowContextPoolSupportListener
    get() {
        return ServiceLocator.getBean("workflowContextPoolSupportListener") as WorkflowContextPoolSupportListener
    }
