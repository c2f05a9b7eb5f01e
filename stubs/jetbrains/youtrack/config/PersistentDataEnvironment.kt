// Stand-in for the host: runs tasks once the current transaction is safely committed.
package jetbrains.youtrack.config

import jetbrains.exodus.database.MemStore

object PersistentDataEnvironment {
    fun executeTransactionSafeTask(task: Runnable) = MemStore.afterCommit { task.run() }
}

val persistentDataEnvironment = PersistentDataEnvironment
