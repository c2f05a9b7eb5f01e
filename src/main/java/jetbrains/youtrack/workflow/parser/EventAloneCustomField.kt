/*
 * A base for a command-only pseudo field that stands for a workflow event. It has one alias, used
 * for both presentation and commands, and a fixed ordinal. It never accepts a value, matches no
 * issue and adds no search filter. Subclasses supply only the alias text.
 */
package jetbrains.youtrack.workflow.parser

import jetbrains.charisma.keyword.BaseField
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.XdQuery

abstract class EventAloneCustomField : BaseField() {
    /**
     * This list is built while the base class is being constructed, so the subclass's
     * aliasPresentation must already be readable at that point, for example a getter or a
     * constant.
     */
    private val fieldAliases = listOf(
        FieldAlias(0, aliasPresentation, AliasFlag.PRESENTATION, AliasFlag.COMMAND)
    )

    override fun getPresentation() = aliasPresentation

    override fun getAliases(): Iterable<FieldAlias> = fieldAliases

    override fun getOrdinal() = CUSTOM_FIELD_EVENT_ORDINAL

    protected abstract val aliasPresentation: String

    override fun isMultivalue(): Boolean = false

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Iterable<XdProject>, value: IFieldValue<*>) = false

    override fun matchesIssue(issue: XdIssue, value: IFieldValue<*>?, context: IContext, me: XdUser): Boolean? =
        false

    override fun filter(value: IFieldValue<*>, context: IContext, me: XdUser): XdQuery<XdIssue>? = null

    companion object {
        private const val CUSTOM_FIELD_EVENT_ORDINAL = 2700
    }
}
