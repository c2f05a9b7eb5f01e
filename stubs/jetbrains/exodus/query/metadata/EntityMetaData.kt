// Stand-in for the host: metadata of an entity type.
package jetbrains.exodus.query.metadata

open class EntityMetaData(val type: String)
