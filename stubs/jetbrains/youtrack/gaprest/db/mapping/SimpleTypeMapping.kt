// Stand-in for the host: the REST class that wraps each stored entity of a type.
package jetbrains.youtrack.gaprest.db.mapping

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence

class SimpleTypeMapping<X : XdEntity>(val entityType: XdEntityType<X>, val clazz: Class<out DatabaseEntity>) {
    fun all(): Sequence<Entity> = entityType.all().asSequence().map { it.entity }

    fun wrap(entity: Entity): DatabaseEntity = XodusDatabase.wrap(clazz, entity)
}
