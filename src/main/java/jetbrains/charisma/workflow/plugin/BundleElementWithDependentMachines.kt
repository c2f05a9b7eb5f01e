/*
 * Wraps a bundle element together with its dependent state machines, reusing the element's id and
 * always permitting access.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.gap.resource.Entity

class BundleElementWithDependentMachines(val element: BundleElement, val machines : Collection<StateMachineBean> ) : Entity() {

    fun getId() = element.id

    override fun canAccess() = true
}
