// Stand-in for the host: the notification provider (the project's "fromEmail", else the server's -Dmail.from).
package jetbrains.youtrack.notifications

import jetbrains.youtrack.core.persistent.issue.XdProject

class NotificationProvider {
    fun getFromEmailFor(project: XdProject): String? = project.entity.getProperty("fromEmail") as String? ?: System.getProperty("mail.from")
}

private val provider = NotificationProvider()

fun getNotificationProvider() = provider
