// Stand-in for the host: entity and entity id of the in-memory store.
package jetbrains.exodus.entitystore

import java.io.File
import java.io.InputStream

data class EntityId(val typeId: Int, val localId: Long) {
    override fun toString() = "$typeId-$localId"

    companion object {
        fun fromString(s: String): EntityId? =
            s.split('-').takeIf { it.size == 2 }?.let { EntityId(it[0].toIntOrNull() ?: return null, it[1].toLongOrNull() ?: return null) }
    }
}

/**
 * Setters, deleters and delete return nothing here; in Xodus they return a Boolean telling whether
 * anything changed.
 */
interface Entity {
    val type: String
    val id: EntityId
    fun getProperty(name: String): Comparable<*>?
    fun setProperty(name: String, value: Comparable<*>)
    fun deleteProperty(name: String)
    fun getLink(name: String): Entity?
    fun setLink(name: String, target: Entity?)
    fun getLinks(name: String): Iterable<Entity>
    fun addLink(name: String, target: Entity)
    fun deleteLink(name: String, target: Entity)
    fun getBlob(name: String): InputStream?
    fun setBlob(name: String, stream: InputStream)
    fun setBlob(name: String, file: File)
    fun getBlobString(name: String): String?
    fun setBlobString(name: String, value: String)
    fun deleteBlob(name: String)
    fun getPropertyNames(): List<String>
    fun getLinkNames(): List<String>
    fun delete()
}
