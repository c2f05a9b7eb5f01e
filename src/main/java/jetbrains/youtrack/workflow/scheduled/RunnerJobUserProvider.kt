/*
 * Supplies the workflow user for a store session. The session argument is not read, and the result
 * comes from XdWorkflowUser.get().
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.workflow.persistent.XdWorkflowUser

internal object RunnerJobUserProvider : (TransientStoreSession) -> XdWorkflowUser {

    override fun invoke(session: TransientStoreSession): XdWorkflowUser {
        return XdWorkflowUser.get()
    }

}
