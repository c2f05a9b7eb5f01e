// Stand-in for the host: the primitive field types of the scripting API.
package jetbrains.youtrack.scripts.meta

object YPrimitiveType {
    val primitiveTypes: Set<String> = setOf("string", "text", "int", "float", "instant", "dateTime", "period")
}
