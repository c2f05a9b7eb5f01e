// Stand-in for the host: an element resource of a root entity collection.
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.components.impl.ElementResource
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource

open class RootSequenceElementResource<T>(element: T, val parent: XodusRootEntitySequenceResource) : ElementResource<T>(element) {
    override fun assertUpdate() {
        parent.assertUpdateAccess()
        super.assertUpdate()
    }
}
