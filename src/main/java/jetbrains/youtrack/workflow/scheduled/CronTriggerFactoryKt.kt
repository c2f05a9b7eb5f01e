/*
 * Exposes the triggerFactory bean. It is looked up from the ServiceLocator on every read and is
 * not cached.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.springframework.configuration.runtime.ServiceLocator

val triggerFactory: CronTriggerFactory get() = ServiceLocator.getBean("triggerFactory") as CronTriggerFactory
