// Stand-in for the host: the predefined "action" field and the command field of a project custom field.
package jetbrains.charisma.keyword

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.parser.api.PrefixIterableKey

private fun aliases(name: String) = listOf(FieldAlias(0, name, AliasFlag.PRESENTATION, AliasFlag.COMMAND))

/** The predefined "action" field: its values are those of every prefix-tree key bean. */
class ActionField : BaseField() {
    override fun getPresentation() = "action"
    override fun getAliases(): Iterable<FieldAlias> = aliases(presentation)
    override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> = ServiceLocator.getBeansOfType(PrefixIterableKey::class.java)
}

/** A project custom field as the command parser sees it: named after its prototype. */
class PrototypeField(private val prototype: XdCustomFieldPrototype) : BaseField(false) {
    override fun getPrototype() = prototype
    override fun getPresentation() = prototype.name
    override fun getAliases(): Iterable<FieldAlias> = aliases(presentation)
    override fun equals(other: Any?) = other is PrototypeField && other.prototype == prototype
    override fun hashCode() = prototype.hashCode()
}

val predefinedFieldAction: BaseField = ActionField()
