/*
 * Exposes three Spring beans as top-level properties. Each getter looks its bean up by name
 * through ServiceLocator on every read and casts it, so a missing or mistyped bean fails on
 * access.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.ring.RingTeamApi
import jetbrains.youtrack.scripts.persistent.ScriptingContextFactory

val workflowContextFactory: ScriptingContextFactory
    get() = ServiceLocator.getBean("workflowContextFactory") as ScriptingContextFactory

val workflowParametrization: FeatureFlag
    get() = ServiceLocator.getBean("workflowParametrization") as FeatureFlag

val ringTeamApi: RingTeamApi
    get() = ServiceLocator.getBean("ringTeamApi") as RingTeamApi
