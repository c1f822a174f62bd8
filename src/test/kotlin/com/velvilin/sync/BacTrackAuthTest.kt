/*
 * Tests BacTrackAuth.verify against a local KeyCheckServer and with no reachable service. endpoint
 * is global state, so resetEndpoint clears it after each test.
 */
package com.velvilin.sync

import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.KeyCheckServer

@RunWith(RobolectricTestRunner::class)
class BacTrackAuthTest {
    @After
    fun resetEndpoint() {
        BacTrackAuth.endpoint = ""
    }

    @Test
    fun keyCheckServiceRefusalIsDeclinedWithItsReason() {
        val server = KeyCheckServer().start()
        try {
            BacTrackAuth.endpoint = server.url
            val result = BacTrackAuth.verify("abc-123-wxyz")
            // The decline reason quotes the key's last four characters.
            assertEquals(BacTrackAuth.Result.Declined("API key ending in 'wxyz' is not recognised"), result)
        } finally {
            server.stop()
        }
    }

    @Test
    fun noServiceIsNetworkError() {
        // Before any endpoint is set, verify gives NetworkError.
        assertTrue(BacTrackAuth.verify("k") is BacTrackAuth.Result.NetworkError)
        // A port bound and released at once is taken as free, so connecting to it fails with
        // NetworkError.
        val freePort = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        BacTrackAuth.endpoint = "http://localhost:$freePort${KeyCheckServer.PATH}"
        assertTrue(BacTrackAuth.verify("k") is BacTrackAuth.Result.NetworkError)
    }
}
