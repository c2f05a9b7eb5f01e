// Stand-in for the host: the JSON body of a REST error.
package jetbrains.gap.resource.error

open class ApiError(val error_message: String, val error_description: String = "", val error_field: String = "") {
    override fun equals(other: Any?) = other is ApiError && error_message == other.error_message &&
        error_description == other.error_description && error_field == other.error_field

    override fun hashCode() = (error_message.hashCode() * 31 + error_description.hashCode()) * 31 + error_field.hashCode()
}
