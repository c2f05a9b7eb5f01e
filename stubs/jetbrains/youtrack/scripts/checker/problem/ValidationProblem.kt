// Stand-in for the host: a problem of a script in a project, with its fixes.
package jetbrains.youtrack.scripts.checker.problem

interface QuickFix {
    val description: String
    val permitted: Boolean get() = true
    fun apply()
}

abstract class ValidationProblem {
    /** Set by the registry of loaded objects: project, script and problem key. */
    var id: String = ""
        internal set
    abstract val problemKey: String
    open val global: Boolean get() = false
    abstract val message: String?
    open val quickFixes: List<QuickFix> get() = emptyList()
    val permittedFixes: List<QuickFix> get() = quickFixes.filter { it.permitted }
    val canBeFixed: Boolean get() = quickFixes.isNotEmpty()
}
