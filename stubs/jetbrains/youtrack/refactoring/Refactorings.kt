// Stand-in for the host: upgrade refactorings, each applied once (the applied ones are recorded in the store).
package jetbrains.youtrack.refactoring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdRequiredStringProp

abstract class RefactoringList {
    var refactorings: List<XdRefactoring> = emptyList()
}

abstract class XdRefactoring {
    abstract fun apply()

    val isApplied: Boolean
        get() = XdAppliedRefactoring.all().asSequence().any { it.name == javaClass.name }

    /** Records in the current session that this refactoring has been applied. */
    fun markApplied() {
        if (!isApplied) XdAppliedRefactoring.new { name = this@XdRefactoring.javaClass.name }
    }
}

class XdAppliedRefactoring(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()

    companion object : XdNaturalEntityType<XdAppliedRefactoring>("AppliedRefactoring", LegacyStoreContainer)
}
