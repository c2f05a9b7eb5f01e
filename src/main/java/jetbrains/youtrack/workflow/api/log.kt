package jetbrains.youtrack.workflow.api

import mu.KLogging

/**
 * Private to this file. KLogging derives the logger name from this object's class.
 */
private object log : KLogging()
