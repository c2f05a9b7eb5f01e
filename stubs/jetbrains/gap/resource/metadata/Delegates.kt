// Stand-in for the host: property delegates of REST entities; a property present in an entity's JSON body reads from it.
package jetbrains.gap.resource.metadata

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.JsonNode
import jetbrains.gap.resource.Json
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import kotlin.properties.*
import kotlin.reflect.*
import kotlin.reflect.jvm.javaType

abstract class DelegateProvider<T> {
    /** The JSON body this instance was read from; null when it stands for stored data. */
    @get:JsonIgnore
    @set:JsonIgnore
    var json: JsonNode? = null

    open fun updateFrom(that: T) {}

    /** Whether the JSON body carries [property]. */
    fun provides(property: KProperty<*>) = json?.has(property.name) == true
}

/** A delegate that gives the property's sub-resource (`{entity}/{property}`). */
interface SubResourceDelegate {
    fun subResource(thisRef: Any, property: KProperty1<Any, *>): Any?
}

/** The property's value in [thisRef]'s JSON body, or null. */
fun jsonOf(thisRef: Any?, property: KProperty<*>): JsonNode? = (thisRef as? DelegateProvider<*>)?.json?.get(property.name)

fun <T> readJson(node: JsonNode, property: KProperty<*>): T =
    Json.mapper.treeToValue(node, Json.mapper.constructType(property.returnType.javaType))

interface Delegate<R, T> {
    fun getValue(thisRef: R, property: KProperty<*>): T?
    fun setValue(thisRef: R, property: KProperty<*>, value: T?)
}

class MetaData<T, V>(val property: KProperty1<T, V>)

class ReadOnlyDelegate<R, T>(private var factory: ReadOnlyResourceFactory<R, T>?, private val getter: R.() -> T) :
    ReadOnlyProperty<R, T>, SubResourceDelegate {
    fun resource(factory: ReadOnlyResourceFactory<R, T>) = apply { this.factory = factory }

    override fun getValue(thisRef: R, property: KProperty<*>): T =
        jsonOf(thisRef, property)?.let { readJson(it, property) } ?: thisRef.getter()

    @Suppress("UNCHECKED_CAST")
    override fun subResource(thisRef: Any, property: KProperty1<Any, *>) =
        factory?.getSubResourceForEntity(thisRef as R, property as KProperty1<R, T>, null)
}

fun <R, T> R.readOnlyDelegate(factory: ReadOnlyResourceFactory<R, T>? = null, getter: R.() -> T) = ReadOnlyDelegate(factory, getter)

fun <R, T> nullableDelegate(create: () -> Delegate<R, T>): ReadWriteProperty<R, T?> = object : ReadWriteProperty<R, T?> {
    private val delegate by lazy(create)
    override fun getValue(thisRef: R, property: KProperty<*>): T? =
        jsonOf(thisRef, property)?.let { readJson(it, property) } ?: delegate.getValue(thisRef, property)

    override fun setValue(thisRef: R, property: KProperty<*>, value: T?) = delegate.setValue(thisRef, property, value)
}

/** A flag held by the instance. */
fun boolean(): ReadWriteProperty<Any?, Boolean> = object : ReadWriteProperty<Any?, Boolean> {
    private var value = false
    override fun getValue(thisRef: Any?, property: KProperty<*>) = jsonOf(thisRef, property)?.asBoolean() ?: value
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        this.value = value
    }
}
