/*
 * Decides whether a user may perform a non-read operation on a script package. It returns null
 * when access is allowed, or else a localized refusal naming the operation, the package and every
 * non-archived attached project on which the user lacks that operation.
 */
package jetbrains.youtrack.workflow.ext

import java.util.Locale

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.scripts.persistent.PackageAccessController
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.scripts.persistent.projects

import org.springframework.stereotype.Service

@Service
class WorkflowPackageAccessController : PackageAccessController {
    override fun getAccessMessage(pkg: XdScriptPackage, user: XdUser, operation: Operation): String? {
        // reading a package is never restricted
        if (operation === Operation.READ) {
            return null
        }

        // Archived projects are ignored, so a package attached only to archived projects is never
        // restricted.
        val attachedToProjects = pkg.projects.filterNot { it.archived }
        if (attachedToProjects.isEmpty()) {
            return null
        }

        val noAccessProjects = attachedToProjects.filter { !it.isAccessible(operation, user) }
        return if (noAccessProjects.isEmpty()) {
            // Locale.ROOT keeps the lowercased operation name independent of the default locale;
            // project names are joined with the default ", " separator, e.g. "A, B".
            null
        } else localizer.localizedMsg("Workflow.Can_t_{update}_workflow_{1}_becase_it_s_attached_to_projects_that_you_can_t_update_{list_of_projects}", operation.name.toLowerCase(Locale.ROOT), pkg.name, noAccessProjects.joinToString { it.name })
    }
}
