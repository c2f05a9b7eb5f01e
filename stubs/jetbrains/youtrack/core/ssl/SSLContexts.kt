// Stand-in for the host: the SSL context for outgoing connections, trusting the JDK's default trust store.
package jetbrains.youtrack.core.ssl

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

fun createSSLContext(): SSLContext {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(null as KeyStore?)
    return SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
}
