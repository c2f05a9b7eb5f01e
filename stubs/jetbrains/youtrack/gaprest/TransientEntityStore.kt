// Stand-in for the host: the store the session listeners are added to.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.MemStore
import jetbrains.exodus.database.TransientEntityStore

val transientEntityStore: TransientEntityStore = MemStore
