/*
 * Stand-in for the SDK's servers, which can't be had here: the ad server, the remote-config server
 * and the remote-logging server. It is a small HTTPS server on loopback (127.0.0.1:443) for the tests;
 * the JVM's hosts file points the code's host names at it and its certificate is trusted through the
 * trust store that scripts/testcert.sh makes. It answers from what each request carries: a site's
 * configuration by `sid`, an ad by `auid` from the ad units it holds (an unknown ad unit gets no ad),
 * and it keeps every request it receives, the logging POSTs included.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object AdServerStandIn {
    class Request(val method: String, val path: String, val query: Map<String, String>, val body: String)

    /** What the server sends back for an ad unit. */
    class Answer(val status: Int, val contentType: String, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    /** Site id to the configuration JSON that the site's session request gets. */
    val sites = ConcurrentHashMap<String, String>()
    /** Ad unit id to its answer. */
    val adUnits = ConcurrentHashMap<String, Answer>()
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("standin.keystore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    fun reset() {
        requests.clear()
        sites.clear()
        adUnits.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val request = Request(exchange.requestMethod, exchange.requestURI.path, query,
            exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        requests += request
        val answer = when {
            request.method == "POST" && request.path.startsWith("/remote-logging/") ->
                Answer(200, "application/json", "{}")
            request.path == "/site_session" ->
                sites[query["sid"]]?.let { Answer(200, "application/json", it) }
                    ?: Answer(404, "text/plain", "unknown site")
            request.path == AD_PATH ->
                adUnits[query["auid"]] ?: Answer(200, "application/json", """{"show_ad":false}""")
            else -> Answer(404, "text/plain", "not found")
        }
        val bytes = answer.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", answer.contentType)
        exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    const val AD_PATH = "/ad"
}
