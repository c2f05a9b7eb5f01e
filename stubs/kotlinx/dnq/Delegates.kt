// Stand-in for the host: property and link delegates of Xd classes (stored under the Kotlin property name).
package kotlinx.dnq

import jetbrains.exodus.database.MemStore
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class XdPropertyDelegate<T>(private val default: T) : ReadWriteProperty<XdEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = (thisRef.entity.getProperty(property.name) ?: default) as T

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) =
        if (value == null) thisRef.entity.deleteProperty(property.name) else thisRef.entity.setProperty(property.name, value as Comparable<*>)
}

class XdLinkDelegate<T : XdEntity?>(private val onDelete: OnDeletePolicy?) : ReadWriteProperty<XdEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = thisRef.entity.getLink(property.name)?.toXd<XdEntity>() as T

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        // The cascade is recorded only when a link is set here, whereas kotlinx.dnq takes it from
        // the link's declaration.
        if (onDelete == OnDeletePolicy.CASCADE) MemStore.cascades += thisRef.entity.type to property.name
        thisRef.entity.setLink(property.name, value?.entity)
    }
}

fun xdStringProp() = XdPropertyDelegate<String?>(null)
/**
 * When unset, this reads as the default and nothing checks it, whereas kotlinx.dnq fails a flush
 * that leaves a required property unset.
 */
fun xdRequiredStringProp() = XdPropertyDelegate("")
fun xdBooleanProp() = XdPropertyDelegate(false)
fun xdIntProp() = XdPropertyDelegate(0)
fun xdLongProp() = XdPropertyDelegate(0L)
fun xdNullableLongProp() = XdPropertyDelegate<Long?>(null)
fun xdRequiredLongProp() = XdPropertyDelegate(0L)
/** Any Comparable value, e.g. an enum. */
fun <T : Comparable<*>?> xdProp(default: T) = XdPropertyDelegate(default)

fun xdBlobStringProp() = object : ReadWriteProperty<XdEntity, String?> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = thisRef.entity.getBlobString(property.name)
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: String?) =
        if (value == null) thisRef.entity.deleteBlob(property.name) else thisRef.entity.setBlobString(property.name, value)
}

@Suppress("UNUSED_PARAMETER")
fun <T : XdEntity> xdLink0(entityType: XdEntityType<T>, onDelete: OnDeletePolicy? = null) = XdLinkDelegate<T?>(onDelete)

@Suppress("UNUSED_PARAMETER")
fun <T : XdEntity> xdLink1(entityType: XdEntityType<T>, onDelete: OnDeletePolicy? = null) = XdLinkDelegate<T>(onDelete)

@Suppress("UNUSED_PARAMETER")
fun <T : XdEntity> xdLink0_N(entityType: XdEntityType<T>) =
    ReadOnlyProperty<XdEntity, XdMutableQuery<T>> { thisRef, property -> XdMutableQuery(thisRef.entity, property.name) }
