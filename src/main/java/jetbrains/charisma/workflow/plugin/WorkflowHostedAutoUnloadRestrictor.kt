/*
 * Spring service that answers whether the hosted instance may be auto-unloaded. It walks every
 * attached script usage as a lazy sequence and stops at the first usage whose scripting object
 * matches, so the answer is false as soon as one is found.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import jetbrains.youtrack.scripts.persistent.XdScriptUsage
import jetbrains.youtrack.scripts.persistent.scriptingObject
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

@Service
class WorkflowHostedAutoUnloadRestrictor : HostedAutoUnloadRestrictor {
    override fun canAutoUnload() =
        // Auto-unload is allowed only while no attached script defines a stateless on-schedule rule.
        XdScriptUsage.allAttachedScripts.asSequence()
                .none {
                    it.scriptingObject is StatelessOnScheduleRule
                }
}
