// Stand-in for the host: command executors and the command list of the command parser.
package jetbrains.youtrack.api.commands

import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdIssue

interface ICommandExecutor {
    fun getField(): IField?
    fun execute(issue: XdIssue)
    fun getPresentation(): String
    fun getDebugDescription(): String
    val isTailCommand: Boolean
}

/** The command being parsed; executors are created for it. */
interface ICommandList {
    val command: String
}

/** Kinds of predefined commands (add/remove of a value); the plain parser passes none. */
enum class PredefinedCommandType { ADD, REMOVE }
