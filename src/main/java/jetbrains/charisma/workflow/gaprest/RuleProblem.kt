/*
 * Exposes a ValidationProblem as a REST entity. defineProblem must run before any getter, since
 * every getter dereferences problem with !! and throws while it is null.
 */
package jetbrains.charisma.workflow.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem

open class RuleProblem : DelegateProvider<Entity>() {

    @get:JsonIgnore
    open var problem: ValidationProblem? = null

    open val id: String get() = problem!!.id

    open val message: String? get() = problem!!.message

    /**
     * Lists only the descriptions of the permitted fixes.
     */
    open val fixes: Iterable<String> get() = problem!!.permittedFixes.map { it.description }

    open val global: Boolean get() = problem!!.global

    fun defineProblem(problem: ValidationProblem): RuleProblem {
        this.problem = problem
        return this
    }

    open val problemKey: String get() = problem!!.problemKey

    /**
     * Incoming entities never change this object.
     */
    override fun updateFrom(that: Entity) {}

    /**
     * Access is always granted.
     */
    open fun canAccess(): Boolean = true
}
