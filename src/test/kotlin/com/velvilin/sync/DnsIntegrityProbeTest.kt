/*
 * Checks that DnsIntegrityProbe.toPayload turns a private DNS snapshot and a probe result into
 * JSON that carries only the values that are set.
 */
package com.velvilin.sync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DnsIntegrityProbeTest {
    @Test
    fun payloadLeavesOutNulls() {
        val json = DnsIntegrityProbe.toPayload(
            PrivateDnsReader.Snapshot(mode = "hostname", specifier = null),
            DnsIntegrityProbe.Result(true, null, 204, null, "control=204 blocked=dns-sinkhole"),
        )
        assertEquals("hostname", json.getString("private_dns_mode"))
        assertEquals(true, json.getBoolean("control_ok"))
        assertEquals(204, json.getInt("control_http_code"))
        // Keys whose source value is null must be absent, not written as JSON null, so has() is
        // false for each.
        for (key in listOf("private_dns_specifier", "blocked_failed", "blocked_http_code")) {
            assertFalse(key, json.has(key))
        }
    }
}
