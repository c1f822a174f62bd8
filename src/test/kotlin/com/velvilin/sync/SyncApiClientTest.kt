/*
 * Calls SyncApiClient.postBacReading directly against a SyncServer that accepts only "jwt-good".
 * It uses one payload of 0.09 from serial C8-0001, then checks the returned code and body and what
 * the server kept.
 */
package com.velvilin.sync

import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.SyncServer

@RunWith(RobolectricTestRunner::class)
class SyncApiClientTest {
    private val server = SyncServer("jwt-good").start()
    private val store = TokenStore(RuntimeEnvironment.getApplication())
    private val payload = SyncApiClient.buildBacPayload(
        bacPercent = 0.09f,
        serial = "C8-0001",
        measuredAtIso = "2025-01-06T12:00:00Z",
        timeToZeroMinutes = 360,
        consensusBacPercent = 0.09f,
    )

    @After
    fun stop() = server.stop()

    @Test
    fun postsReadingWithJwtAndServerKeepsIt() {
        // The server answers 201 with the over_limit tier, since 0.09 is at or above 0.08.
        val (code, body) = SyncApiClient(server.baseUrl, "jwt-good", store).postBacReading(payload, "key")
        assertTrue(code in 200..299)
        assertEquals("over_limit", JSONObject(body).getString("tier"))
        assertEquals(1, server.readings.size)
        assertEquals("C8-0001", server.readings[0].getString("serial"))
        assertEquals(0.09, server.readings[0].getDouble("bac_percent"), 1e-6)
    }

    @Test
    fun wrongJwtIs401AndNothingKept() {
        val (code, _) = SyncApiClient(server.baseUrl, "jwt-bad", store).postBacReading(payload, "key")
        assertEquals(401, code)
        assertTrue(server.readings.isEmpty())
    }

    @Test
    fun unreachableServerGivesNon2xxAndReason() {
        // Binding port 0 picks a free loopback port, and closing the socket leaves nothing
        // listening there, so the post cannot connect.
        val freePort = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        val (code, body) = SyncApiClient("http://localhost:$freePort", "jwt-good", store).postBacReading(payload, "key")
        assertTrue(code !in 200..299)
        // The failure comes back as a code and a non-blank reason rather than an exception.
        assertTrue(body.isNotBlank())
    }
}
