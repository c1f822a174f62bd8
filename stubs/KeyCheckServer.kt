// Stands in for the breathalyzer API-key check service behind BacTrackAuth.verify. It is a
// licence check: this stand-in accepts no key and answers every one with a refusal and a reason.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class KeyCheckServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext(PATH) { exchange -> refuse(exchange) }
    }

    val port: Int get() = server.address.port

    /** The address to give BacTrackAuth.endpoint. */
    val url: String get() = "http://localhost:$port$PATH"

    fun start(): KeyCheckServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun refuse(exchange: HttpExchange) {
        val key = runCatching {
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).optString("api_key")
        }.getOrDefault("")
        val reason = if (key.isEmpty()) "no API key sent" else "API key ending in '${key.takeLast(4)}' is not recognised"
        val body = JSONObject().put("authorized", false).put("reason", reason).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(403, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        const val PATH = "/v1/api-key/verify"

        /** Usage: KeyCheckServer <port>; prints the address to set as velvilin.keycheck.url. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = KeyCheckServer(args.firstOrNull()?.toInt() ?: 0).start()
            println("KeyCheckServer: ${server.url}")
        }
    }
}
