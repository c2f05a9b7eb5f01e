/*
 * Turns a small search language into per-issue predicates and wraps them in a database query
 * limited to one project. The search text is read at query time, parsed into one predicate per
 * term, and the query keeps issues for which every predicate holds.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.graalvm.polyglot.Value

/**
 * The issues of a project that match a search: terms `field: value, value` (one of the values)
 * and `#value` (some field has it; `#Unresolved`/`#Resolved` by resolution), all of which must
 * match. Names with spaces go in braces; case is ignored. The search is a string or a function
 * returning one.
 */
class SearchBasedIssueProvider private constructor(private val search: Any) : IssuesProvider {
    constructor(search: String) : this(search as Any)
    constructor(search: Value) : this(search as Any)

    override fun getIssuesQuery(p: XdProject): XdQuery<XdIssue> {
        // A function search is executed on every call, so its text can differ per project or run.
        val query = if (search is Value) search.execute().asString() else search as String
        val terms = parse(query)
        return XdIssue.filter { (it.project eq p) and (terms.all { term -> term(it) } eq true) }
    }

    private fun parse(query: String): List<(XdIssue) -> Boolean> {
        // Whatever the term pattern leaves over is rejected: "State: Open foo" leaves "foo" and
        // throws IllegalArgumentException, while an empty search gives no terms and matches all
        // the project's issues.
        val rest = TERM.replace(query, "").trim()
        require(rest.isEmpty()) { "Unsupported search terms: $rest" }
        return TERM.findAll(query).map { m ->
            val tag = m.groups[1]?.value?.let(::unbrace)
            val field = m.groups[2]?.value?.let(::unbrace)
            val values = m.groups[3]?.value?.split(',')?.map { unbrace(it.trim()) }
            when {
                tag.equals("Unresolved", true) -> { issue: XdIssue -> issue.resolved == null }
                tag.equals("Resolved", true) -> { issue: XdIssue -> issue.resolved != null }
                // A tag matches when any value of any project field has that name.
                tag != null -> { issue: XdIssue -> fields(issue).any { f -> names(issue.getFieldValue(f)).any { it.equals(tag, true) } } }
                else -> { issue: XdIssue ->
                    val f = fields(issue).firstOrNull { it.equals(field, true) }
                    // Values is non-null here because a term without a tag can only have come from
                    // the field-and-values alternative.
                    f != null && names(issue.getFieldValue(f)).any { n -> values!!.any { it.equals(n, true) } }
                }
            }
        }.toList()
    }

    private fun fields(issue: XdIssue) = issue.project.customFields.asSequence().map { it.name }

    /**
     * Flattens field values into comparable names: lists recursively, fields by name, users by
     * login.
     */
    private fun names(v: Any?): List<String> = when (v) {
        null -> emptyList()
        is List<*> -> v.flatMap(::names)
        is XdField -> listOfNotNull(v.name)
        is XdUser -> listOf(v.login)
        else -> listOf(v.toString())
    }

    private fun unbrace(s: String) = s.removeSurrounding("{", "}")

    private companion object {
        // A name is either braced text without a closing brace or a run of characters other than
        // whitespace, colons, commas, braces and #.
        private const val NAME = """\{[^}]*}|[^\s:,{}#]+"""
        val TERM = Regex("""#($NAME)|($NAME)\s*:\s*((?:$NAME)(?:\s*,\s*(?:$NAME))*)""")
    }
}
