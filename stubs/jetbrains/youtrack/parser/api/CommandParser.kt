// Stand-in for the host: prefix-tree keys and a plain command parser.
package jetbrains.youtrack.parser.api

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.keyword.PrototypeField
import jetbrains.charisma.keyword.predefinedFieldAction
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.FieldTreeKeyExtender
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.runAs
import jetbrains.youtrack.persistent.isAccessible
import kotlinx.dnq.query.asSequence

/** A node of the command parser's prefix tree: finds values by a command word prefix. */
interface PrefixIterableKey<T> {
    /** The values whose key starts with [prefix], ignoring case. */
    fun find(prefix: String): Iterable<T>
}

class CommandContext(override val selectedIssues: List<XdIssue>, private val user: XdUser) : IContext {
    override fun isSelectedIssuesAccessible(operation: Operation) = selectedIssues.all { it.isAccessible(operation, user) }
}

/**
 * Applies a command to an issue: words are read left to right; a word naming the predefined "action"
 * field or a project custom field selects that field for the value after it; a value is the longest run
 * of words that a field value found through the prefix-tree keys is named (ignoring case) and that can
 * create an executor. The executors run in one session, as [user].
 */
object CommandParser {
    fun apply(issue: XdIssue, command: String, user: XdUser) = runAs(user) {
        transactional {
            val ctx = CommandContext(listOf(issue), user)
            val list = object : ICommandList { override val command = command }
            val words = command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            val executors = mutableListOf<ICommandExecutor>()
            var i = 0
            while (i < words.size) {
                val field = field(words[i], issue)?.also { i++ }
                val keys = keys(field, issue, ctx)
                val (end, executor) = (words.size downTo i + 1).firstNotNullOfOrNull { j ->
                    val phrase = words.subList(i, j).joinToString(" ")
                    keys.flatMap { it.find(phrase) }.filterIsInstance<IFieldValue<*>>()
                        .firstOrNull { it.name.equals(phrase, true) && it.canCreateExecutor(ctx, null, field, false) }
                        ?.let { j to it.create(list, null, field, ctx) }
                } ?: throw IllegalArgumentException("Unknown command: " + words.drop(i).joinToString(" "))
                executors += executor
                i = end
            }
            executors.forEach { it.execute(issue) }
        }
    }

    private fun field(word: String, issue: XdIssue): IField? =
        predefinedFieldAction.takeIf { f -> f.aliases.any { it.isCommand && it.alias.equals(word, true) } }
            ?: XdProjectCustomField.findProjectCustomField(word, issue.project)?.let { PrototypeField(it.prototype) }

    /** Keys of the alone fields, and the extenders' keys of the given prototyped field or of every one of the project. */
    private fun keys(field: IField?, issue: XdIssue, ctx: IContext): List<PrefixIterableKey<*>> {
        val prototyped = if (field?.isPrototyped == true) listOf(field)
        else XdProjectCustomField.all().asSequence().filter { it.project == issue.project }.map { PrototypeField(it.prototype) }.toList()
        val extenders = ServiceLocator.getBeansOfType(FieldTreeKeyExtender::class.java)
        val aloneKeys = if (field == null || field == predefinedFieldAction) BaseField.ALONE_FIELDS.flatMap { it.getTreeKeys(ctx) } else emptyList()
        return (aloneKeys + prototyped.flatMap { f -> extenders.flatMap { it.getAdditionalTreeKeys(f, ctx) ?: emptyList() } }).distinct()
    }
}
