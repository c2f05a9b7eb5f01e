// Stand-in for the host: project teams.
package jetbrains.youtrack.api.ring

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup

interface RingTeamApi {
    fun getProjectTeam(project: XdProject): XdUserGroup?
}
