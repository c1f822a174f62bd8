/*
 * Checks that TokenStore reports itself configured only once both base URL and JWT are set, and
 * that its values persist to a new instance over the same application.
 */
package com.velvilin.sync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TokenStoreTest {
    @Test
    fun configuredNeedsBaseUrlAndJwtKeptAcrossInstances() {
        val app = RuntimeEnvironment.getApplication()
        val store = TokenStore(app)
        assertFalse(store.configured())
        store.baseUrl = "http://localhost:8080"
        store.bactrackApiKey = "key-1"
        // A base URL and an API key without a JWT are not enough.
        assertFalse(store.configured())
        store.jwt = "jwt-1"

        // A second store reads what the first one wrote.
        val again = TokenStore(app)
        assertTrue(again.configured())
        assertEquals("http://localhost:8080", again.baseUrl)
        assertEquals("key-1", again.bactrackApiKey)
    }
}
