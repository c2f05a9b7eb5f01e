// Stand-in for the host: an error shown to the user.
package jetbrains.mps.webr.runtime.templateComponent

open class LogicException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
