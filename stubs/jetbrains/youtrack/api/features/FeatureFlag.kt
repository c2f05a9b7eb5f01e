// Stand-in for the host: a feature flag bean.
package jetbrains.youtrack.api.features

open class FeatureFlag(var enabled: Boolean)
