package jetbrains.youtrack.workflow.api

import mu.KLogging

/**
 * KLogging derives the logger name from this object's class.
 */
object log : KLogging()
