// Stand-in for the host: helpers over stored entities for REST entities.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()

/** Stores what the entity's JSON body carries. */
fun <T : DatabaseEntity> save(entity: T): T = entity.apply { json?.let { applyJson(it) } }
