/*
 * Gives stateless action events a standalone command field, shown under the localized action
 * alias, whose only lookup tree is the shared event tree key.
 */
package jetbrains.youtrack.workflow.parser.stateless

import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.workflow.Localization
import jetbrains.youtrack.workflow.parser.EventAloneCustomField
import jetbrains.youtrack.workflow.parser.eventTreeKey

open class StatelessEventAloneCustomField : EventAloneCustomField() {
    override val aliasPresentation: String
        get() = Localization.action()

    override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> {
        // The list never depends on the context.
        return listOf(eventTreeKey as PrefixIterableKey<*>)
    }
}
