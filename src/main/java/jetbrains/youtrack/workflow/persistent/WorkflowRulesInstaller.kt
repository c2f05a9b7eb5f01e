/*
 * Reacts to the APP_LIFECYCLE_START application state by initializing loadedScriptingObjectsLocal
 * inside a transactional block, so the loading runs in a store transaction.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.charisma.main.SingleElementApplicationStateListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.scripts.model.loadedScriptingObjectsLocal
import org.springframework.stereotype.Service

@Service
class WorkflowRulesInstaller : SingleElementApplicationStateListener(ApplicationState.APP_LIFECYCLE_START) {

    override fun changed() {
        transactional {
            loadedScriptingObjectsLocal.init()
        }
    }
}
