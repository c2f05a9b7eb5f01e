// Stand-in for the host: the entity-listener registry.
package jetbrains.youtrack.dnq

import kotlinx.dnq.listener.TransientChangesMultiplexer

val transientChangesMultiplexer = TransientChangesMultiplexer
