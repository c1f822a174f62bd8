// Stands in for the user's sync server behind SyncApiClient: it takes BAC readings posted with the
// JWT it was started with, keeps them in memory, and answers from what it kept.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import kotlin.math.roundToInt
import org.json.JSONObject

class SyncServer(private val jwt: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Every reading accepted, in the order it came. */
    val readings: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext(PATH) { exchange -> handle(exchange) }
    }

    val port: Int get() = server.address.port

    /** The base URL to store in TokenStore.baseUrl. */
    val baseUrl: String get() = "http://localhost:$port"

    fun start(): SyncServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return reply(exchange, 405, JSONObject().put("error", "method not allowed"))
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $jwt") {
            return reply(exchange, 401, JSONObject().put("error", "unauthorized"))
        }
        val reading = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        if (reading == null || !reading.has("bac_percent")) {
            return reply(exchange, 400, JSONObject().put("error", "bac_percent missing"))
        }
        readings.add(reading)
        val bac = reading.getDouble("bac_percent")
        reply(
            exchange,
            201,
            JSONObject()
                .put("tier", tierOf(bac))
                .put("time_to_zero_minutes", (bac / 0.015 * 60).roundToInt().coerceAtLeast(0))
                .put("readings_kept", readings.size),
        )
    }

    private fun tierOf(bac: Double): String = when {
        bac <= 0.0 -> "sober"
        bac < 0.05 -> "low"
        bac < 0.08 -> "elevated"
        else -> "over_limit"
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val body = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        const val PATH = "/api/bac-readings"

        /** Usage: SyncServer <port> <jwt>; prints the base URL to set in Settings. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SyncServer(args[1], args[0].toInt()).start()
            println("SyncServer: ${server.baseUrl}")
        }
    }
}
