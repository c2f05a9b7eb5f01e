/*
 * Defines the singleton system super user that workflows act as, with a random login, a generated
 * password and a localized display name.
 */
package jetbrains.youtrack.workflow.persistent

import java.util.Random
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.LocalizedUser
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.user.PasswordGenerator
import kotlin.math.abs
import kotlinx.dnq.singleton.XdSingletonEntityType

@ApiClass
@ApiJsIgnore
class XdWorkflowUser(entity: Entity) : XdSuperUser(entity), LocalizedUser {

    override val isSystem = true
    /**
     * Each call overwrites fullName with the message that localizer resolves at that moment.
     */
    override fun localize() {
        fullName = localizer.localizedMsg("WorkflowUser.YouTrack_Workflow")
    }

    companion object : XdSingletonEntityType<XdWorkflowUser>("WorkflowUser", LegacyStoreContainer) {

        private const val WORKFLOW_USER_LOGIN = "workflow_user_"

        /**
         * Runs on the singleton's creation. The base super-user init comes first, then the login,
         * password and name. For example, nextInt() = -42 gives the login workflow_user_42.
         */
        override fun XdWorkflowUser.initSingleton() {
            XdSuperUser.doInit(this)
            val id = abs(Random().nextInt()).toString()
            login = WORKFLOW_USER_LOGIN + id
            PasswordGenerator.generateFor(this)
            localize()
        }

    }
}
