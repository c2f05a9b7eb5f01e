// Stand-in for the host: the domains whose scripts are access-controlled.
package jetbrains.youtrack.scripts.access

enum class AccessControlDomain { WORKFLOW }
