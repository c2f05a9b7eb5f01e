// Stand-in for the host: the SSL context for outgoing connections, trusting the JDK's default trust store
// and the certificates (PEM) of every stored trust storage; called in a transaction.
package jetbrains.youtrack.core.ssl

import kotlinx.dnq.query.asSequence
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

fun createSSLContext(): SSLContext {
    val defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
    val stored = XdTrustStorage.all().asSequence().mapNotNull { it.certificates }
        .flatMap { CertificateFactory.getInstance("X.509").generateCertificates(it.byteInputStream()) }
    val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
    ((defaults.trustManagers.first() as X509TrustManager).acceptedIssuers.asSequence() + stored)
        .forEachIndexed { i, c -> store.setCertificateEntry("c$i", c) }
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(store)
    return SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
}
