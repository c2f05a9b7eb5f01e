// Stand-in for the host: ids of projects in the external hub (a project has one only if its "ringId" is set).
package jetbrains.charisma.ring

import jetbrains.youtrack.core.persistent.issue.XdProject

class RingDataStore {
    fun getProjectRingId(project: XdProject): String? = project.entity.getProperty("ringId") as String?
}

val ringDataStore = RingDataStore()
