/*
 * Builds and keeps the shared Apache HttpClient used by the workflow REST client. Its timeout
 * comes from a configuration parameter, and its SSL socket factory comes from the trust storage
 * SSL context. start() builds the first client and then subscribes to trust storage updates, so
 * each update replaces the client with a freshly built one. stop() only unsubscribes. Readers must
 * not touch client before start() has run, because the lateinit field throws until it is first
 * assigned.
 */
package jetbrains.charisma.workflow

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.ssl.XdTrustStorage
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.dnq.transientChangesMultiplexer
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener
import mu.KLogging
import org.apache.http.HttpHeaders
import org.apache.http.client.HttpClient
import org.apache.http.client.config.RequestConfig
import org.apache.http.conn.ssl.DefaultHostnameVerifier
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.message.BasicHeader

class WorkflowHttpClientFactory : AppLifecycleListener {
    // @Volatile to prevent initialization visibility issues
    @Volatile
    lateinit var client: HttpClient

    /**
     * Any trust storage update rebuilds the whole client so that new certificates apply to later
     * requests; code that already holds the old client reference keeps using it.
     */
    private val trustStoreListener = object : XdEntityListener<XdTrustStorage> {
        override fun updatedAsync(old: XdTrustStorage, current: XdTrustStorage) {
            client = createHttpClient()
        }
    }

    override fun start() {
        // The client is assigned before the listener is registered, so the field is set by the
        // time an update could replace it.
        client = createHttpClient()
        transientChangesMultiplexer.addListener(XdTrustStorage, trustStoreListener)
    }

    override fun stop() {
        // The current client stays assigned after stop; only automatic rebuilding ends.
        transientChangesMultiplexer.removeListener(XdTrustStorage, trustStoreListener)
    }

    private fun createHttpClient(): HttpClient = transactional {
        val timeoutParameter = ConfigurationParameter.getParameter(TIMEOUT_PARAMETER)

        // A missing parameter gives 15000 ms. A non-numeric value such as "15s" logs a warning and
        // also gives 15000. The value is used for the connect, pool-lease and socket timeouts
        // alike.
        val timeout = try {
            timeoutParameter?.toInt() ?: DEFAULT_TIMEOUT
        } catch (ex: NumberFormatException) {
            logger.warn { "Failed to parse workflow rest client timeout $timeoutParameter. Falling back to default." }
            DEFAULT_TIMEOUT
        }

        val config = RequestConfig.custom()
            .setConnectTimeout(timeout)
            .setConnectionRequestTimeout(timeout)
            .setSocketTimeout(timeout)
            .build()

        // If the SSL context cannot be built, the factory is null, and the builder then falls back
        // to its own default socket factory.
        val factory = try {
            SSLConnectionSocketFactory(createSSLContext(), DefaultHostnameVerifier())
        } catch (ex: Exception) {
            logger.warn("Can't create SSL socket factory for workflow rest client, falling back to a default one", ex)
            null
        }

        HttpClientBuilder
            .create()
            .setDefaultHeaders(listOf(BasicHeader(HttpHeaders.USER_AGENT, "YouTrack workflow rest client")))
            .setSSLSocketFactory(factory)
            .setDefaultRequestConfig(config)
            .build()
    }

    /**
     * TIMEOUT_PARAMETER is the configuration key, and DEFAULT_TIMEOUT is in milliseconds.
     */
    companion object : KLogging() {
        val TIMEOUT_PARAMETER = "jetbrains.youtrack.workflow.rest.timeout"
        val DEFAULT_TIMEOUT = 15000
    }

}
