// Stand-in for the host: a REST entity with a single instance and no stored entity.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity

abstract class SingletonEntity : Entity()
