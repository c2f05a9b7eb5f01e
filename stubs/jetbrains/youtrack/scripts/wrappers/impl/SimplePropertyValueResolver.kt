// Stand-in for the host: reads and writes a plain property or link of an entity for scripts.
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import kotlinx.dnq.XdEntity

/** The property [propertyName] of entities of [typeName]: a value, a link (an entity) or a multiple link (a list). */
open class SimplePropertyValueResolver(
    val iterableWrapperFactory: IterableWrapperFactory?,
    val propertyName: String,
    val typeName: String
) : PropertyValueResolver {

    override fun get(entity: Entity): Any? = entity.getProperty(propertyName) ?: entity.getLink(propertyName)
        ?: entity.getLinks(propertyName).toList().ifEmpty { null }

    override fun has(entity: Entity) = get(entity) != null

    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean) = true

    override fun set(entity: Entity, value: Any?) {
        when (value) {
            null -> {
                entity.deleteProperty(propertyName)
                entity.setLink(propertyName, null)
            }
            is Entity -> entity.setLink(propertyName, value)
            is XdEntity -> entity.setLink(propertyName, value.entity)
            is Iterable<*> -> {
                entity.getLinks(propertyName).toList().forEach { entity.deleteLink(propertyName, it) }
                value.forEach { entity.addLink(propertyName, (it as? XdEntity)?.entity ?: it as Entity) }
            }
            else -> entity.setProperty(propertyName, value as Comparable<*>)
        }
    }

    override fun isChanged(entity: TransientEntity) = entity.hasChanges(propertyName)

    override fun getOldValue(entity: TransientEntity): Any? = entity.getOldValue(propertyName)
}
