// Stand-in for the host: what happens to a link source when its target is deleted.
package kotlinx.dnq.link

enum class OnDeletePolicy { CASCADE, CLEAR }
