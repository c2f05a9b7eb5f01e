// Stand-in for the host: a failed store constraint.
package jetbrains.exodus.database.exceptions

open class DataIntegrityViolationException(message: String) : RuntimeException(message)
