// Stand-in for the host: the requirements a rule declares (types, fields, values).
package jetbrains.youtrack.scripts.requirement

open class Requirement(var name: String? = null) {
    var ctxKey: String? = null
}

class FieldRequirement(name: String? = null) : Requirement(name) {
    var type: TypeRequirement? = null
}

class TypeRequirement(name: String? = null) : Requirement(name) {
    var multiple = false
    var primitive = false
    /** Parallel to [values]: the context key of each required value. */
    var ctxKeys: Collection<String> = emptyList()
    var values: Collection<String> = emptyList()
    var fields: Collection<FieldRequirement> = emptyList()

    fun merge(other: TypeRequirement) {
        multiple = multiple || other.multiple
        ctxKeys = ctxKeys + other.ctxKeys
        values = values + other.values
        fields = fields + other.fields
    }
}
