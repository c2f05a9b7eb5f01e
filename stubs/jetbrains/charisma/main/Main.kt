// Stand-in for the host: application-state listeners for one state, REST entity helpers and iterable helpers.
package jetbrains.charisma.main

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateListener
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd
import kotlin.properties.ReadOnlyProperty

/** Calls [changed] when the application enters [state]. */
abstract class SingleElementApplicationStateListener(private val state: ApplicationState) : ApplicationStateListener {
    override fun changed(newState: ApplicationState) {
        if (newState == state) changed()
    }

    abstract fun changed()
}

/** The stored entity of a REST entity, as its Xd class. */
fun <T : XdEntity> entityDelegate(): ReadOnlyProperty<DatabaseEntity, T> = ReadOnlyProperty { thisRef, _ -> thisRef.entity.toXd() }

/** This entity when it exists and the user can access it. */
fun <T : DatabaseEntity> T.findSecuredOrNull(): T? = takeIf { it.boundEntity != null && it.canAccess() }

val gapStoreProvider: () -> TransientEntityStore = { transientEntityStore }

fun Iterable<*>.isEmpty() = !iterator().hasNext()

fun Iterable<*>.isNotEmpty() = iterator().hasNext()

fun XdQuery<*>.isNotEmpty() = items().any()

val <T> Iterable<T>.size: Int get() = count()
