/*
 * Stand-in for the SDK's servers, which can't be had here: the ad server, the remote-config server
 * and the remote-logging server. It is a small HTTPS server on loopback (port 443 of the address the
 * hosts file gives its names) for the tests;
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
import java.net.InetAddress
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
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("ad.adsdk.example"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use { handle(it) } }
            // A thread per connection, as real servers serve: a client that connects and sends
            // nothing yet (StorePictureTask's connect()) must not hold up the others.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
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
            request.path == PICTURE_PATH -> Answer(200, "image/png", "")
            // A file of the type the request names, e.g. for mraid.playVideo.
            request.path == MEDIA_PATH -> Answer(200, query["type"] ?: "application/octet-stream", "media")
            else -> Answer(404, "text/plain", "not found")
        }
        val bytes = if (request.path == PICTURE_PATH) picture(query) else answer.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", answer.contentType)
        exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    const val AD_PATH = "/ad"
    const val PICTURE_PATH = "/picture"
    const val MEDIA_PATH = "/media"

    /** A PNG of the size the request asks for (`w`, `h`), for a creative's image downloads (mraid.storePicture). */
    private fun picture(query: Map<String, String>): ByteArray {
        val image = java.awt.image.BufferedImage(query["w"]?.toIntOrNull() ?: 1, query["h"]?.toIntOrNull() ?: 1, java.awt.image.BufferedImage.TYPE_INT_RGB)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }
}
