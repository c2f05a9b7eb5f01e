// Stand-in for the host: field aliases, field values and tree-key extenders of the command parser.
package jetbrains.youtrack.api.parser

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.parser.api.PrefixIterableKey

enum class AliasFlag { PRESENTATION, COMMAND }

class FieldAlias(val ordinal: Int, val alias: String, vararg flags: AliasFlag) {
    val isCommand = AliasFlag.COMMAND in flags
}

/** Adds prefix-tree keys (where command words find values) to a field. */
interface FieldTreeKeyExtender {
    fun getAdditionalTreeKeys(field: IField, ctx: IContext): Iterable<PrefixIterableKey<*>>?
}

/**
 * A value a command word names. The parser finds it through a [PrefixIterableKey] by its [name],
 * asks [canCreateExecutor] and then runs the executor [create] gives.
 */
interface IFieldValue<T> {
    val fieldValue: T
    val name: String

    fun canCreateExecutor(context: IContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean): Boolean = true

    fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor
}
