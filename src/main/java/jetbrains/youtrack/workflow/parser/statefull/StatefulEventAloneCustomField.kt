/*
 * Supplies the bare-event field, whose alias presentation is the localized word for event.
 */
package jetbrains.youtrack.workflow.parser.statefull

import jetbrains.youtrack.workflow.Localization
import jetbrains.youtrack.workflow.parser.EventAloneCustomField

open class StatefulEventAloneCustomField : EventAloneCustomField() {
    override val aliasPresentation: String
        get() = Localization.event()
}
