// Stand-in for the host: a check of a loaded scripting object in a project.
package jetbrains.youtrack.scripts.checker

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.model.ScriptingObject

interface ApplicabilityCheck {
    fun check(project: XdProject, scriptingObject: ScriptingObject): List<ValidationProblem>
}
