// Stand-in for the operator's HTTP API, a server that can't be had here: serves the accounts that
// it is given on 127.0.0.1, at an ephemeral port, for the widget's two calls.
package app.widget

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Each phone has a "balance"; its other keys, e.g. "minutes" to 12.7, are the packet. */
class OperatorApiStub(token: String, accounts: Map<String, Map<String, Double?>>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val account = accounts[path.substringAfterLast('/')]
            val (status, body) = when {
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to "{}"
                account == null -> 404 to "{}"
                path.startsWith("/phone/info/packet/") ->
                    200 to (account - "balance").entries.joinToString(",", "{", "}") { "\"${it.key}\":{\"value\":${it.value}}" }
                else -> 200 to "{\"phoneInfo\":{\"balance\":${account["balance"]}}}"
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
