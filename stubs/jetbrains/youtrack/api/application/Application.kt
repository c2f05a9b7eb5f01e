// Stand-in for the host: application states, lifecycle listeners and the rule engine's per-thread switch.
package jetbrains.youtrack.api.application

enum class ApplicationState { APP_LIFECYCLE_START, USER_SERVICE_INITIALIZED, RUNNING }

interface ApplicationStateListener {
    fun changed(newState: ApplicationState)
}

interface AppLifecycleListener {
    fun start()
    fun stop()
}

object ruleEngine {
    private val ignored = ThreadLocal<Boolean>()

    /** True while the host runs work on this thread that must not trigger workflow rules. */
    var isIgnoreThread: Boolean
        get() = ignored.get() == true
        set(value) = if (value) ignored.set(true) else ignored.remove()
}
