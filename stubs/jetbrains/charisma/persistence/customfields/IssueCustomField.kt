// Stand-in for the host: an issue's custom field as a REST entity.
package jetbrains.charisma.persistence.customfields

import jetbrains.gap.resource.Entity

abstract class IssueCustomField : Entity() {
    abstract val id: String
}
