// Stand-in for the host: entity-type lookups, field names and old values of the current session.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

@Suppress("UNUSED_PARAMETER")
fun <R : XdEntity> KProperty1<R, *>.getDBName(entityType: XdEntityType<R>): String = name

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> KClass<T>.getEntityType(): XdEntityType<T> = java.getField("Companion").get(null) as XdEntityType<T>

/** The value at the last flush (links as Xd entities); the current value when unchanged. */
@Suppress("UNCHECKED_CAST")
fun <R : XdEntity, T> R.getOldValue(property: KProperty1<R, T>): T? =
    when (val v = (entity as TransientEntity).getOldValue(property.name)) {
        is Entity -> v.toXd<XdEntity>()
        is List<*> -> v.map { (it as Entity).toXd<XdEntity>() }
        else -> v
    } as T?

fun XdEntity.getOldLinkValue(linkName: String) = (entity as TransientEntity).getOldValue(linkName) as? Entity

fun XdEntity.getOldPrimitiveValue(propertyName: String) = (entity as TransientEntity).getOldValue(propertyName)
