// Stand-in for the host: vetoes unloading an idle hosted instance.
package jetbrains.youtrack.api.hosted

interface HostedAutoUnloadRestrictor {
    fun canAutoUnload(): Boolean
}
