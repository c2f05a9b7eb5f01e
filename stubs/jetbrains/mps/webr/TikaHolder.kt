// Stand-in for the host: the shared Tika instance (MIME types by file name).
package jetbrains.mps.webr

import org.apache.tika.Tika

object TikaHolder {
    val tika = Tika()
}
