// Stand-in for the host: entity types with one instance.
package kotlinx.dnq.singleton

import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.StoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.firstOrNull

abstract class XdSingletonEntityType<T : XdEntity>(entityType: String, storeContainer: StoreContainer = LegacyStoreContainer) :
    XdEntityType<T>(entityType, storeContainer) {

    abstract fun T.initSingleton()

    /** The instance; the first call creates it and runs initSingleton. */
    @Synchronized
    fun get(): T = all().firstOrNull() ?: create().apply { initSingleton() }
}
