/*
 * Blocks startup while non-visual script packages that still hold a model are attached to at least
 * one project. After user services are initialized, the check runs once inside a transaction,
 * unless it is switched off by configuration or the instance is hosted. If any package matches,
 * all of them are listed in an IllegalStateException.
 */
package jetbrains.youtrack.workflow.maintenance

import jetbrains.charisma.main.SingleElementApplicationStateListener
import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.core.isYoutrackHosted
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.scripts.persistent.XdPackageLanguage
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.scripts.persistent.getProjects

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

import org.springframework.stereotype.Component

@Component
class MpsWorkflowsPreventer : SingleElementApplicationStateListener(ApplicationState.USER_SERVICE_INITIALIZED) {

    override fun changed() {
        // The check is skipped only when the parameter equals exactly "true"; any other value
        // leaves it on.
        if (ConfigurationParameter.getParameter("jetbrains.youtrack.skipMpsWfDeprecationRefactoring") != "true" && !isYoutrackHosted()) {
            transactional {
                // A package matches when its model is stored as either a link or a blob string and
                // it has at least one project. Each match is rendered as "title (name)", or just
                // its name when the title is null, and the results are joined with ", ", for
                // example "Foo (foo), bar".
                val wfsWithProjects = XdScriptPackage.filter { it.language ne XdPackageLanguage.VISUAL }.asSequence().filter {
                    (it.entity.getLink("model") != null || it.entity.getBlobString("model") != null) && it.getProjects().isNotEmpty()
                }.joinToString {
                    "${it.title?.let { tit -> "$tit (${it.name})" } ?: it.name}"
                }
                // An empty string means nothing matched, so startup continues without an
                // exception.
                if (wfsWithProjects.isNotEmpty()) {
                    throw IllegalStateException(
                            """
Your YouTrack installation contains legacy workflows that are attached to at least one project. Here's a complete list: $wfsWithProjects

To continue with the upgrade installation, you can either detach the workflows from all of the projects they are attached to, or convert them to JavaScript as described in this blog post: https://blog.jetbrains.com/youtrack/2019/03/state-of-youtrack-workflow-apis/
""".trimIndent()
                    )
                }
            }
        }
    }
}
