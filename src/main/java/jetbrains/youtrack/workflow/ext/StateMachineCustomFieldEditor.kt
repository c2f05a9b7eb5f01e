/*
 * Gives prototyped fields the event tree key as an extra parser tree key. Any other field gets
 * null instead of a list.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.FieldTreeKeyExtender
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.workflow.parser.eventTreeKey
import org.springframework.stereotype.Component

@Component
class StateMachineCustomFieldEditor : FieldTreeKeyExtender {

    override fun getAdditionalTreeKeys(field: IField, ctx: IContext): Iterable<PrefixIterableKey<*>>? {
        if (field.isPrototyped) {
            return listOf(eventTreeKey)
        }

        return null
    }

}
