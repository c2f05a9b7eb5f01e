package jetbrains.youtrack.workflow

import java.net.HttpURLConnection
import java.net.URL
import jetbrains.youtrack.host.Host
import jetbrains.youtrack.host.startHost

/** One example host for the whole test run, started on a free port. */
object TestHost {
    val host: Host by lazy { startHost(0).also { h -> Runtime.getRuntime().addShutdownHook(Thread { h.stop() }) } }

    /** Sends a request to the host's REST API; answers the status and the body. */
    fun http(method: String, path: String, body: String? = null, type: String = "application/json", accept: String = "application/json"): Pair<Int, String> {
        val c = URL(host.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Accept", accept)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to (stream?.readBytes()?.decodeToString() ?: "")
    }
}
