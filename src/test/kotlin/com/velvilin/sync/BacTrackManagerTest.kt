/*
 * Runs BacTrackManager through a connection and a full test against an installed
 * BreathalyzerStandIn, and through a start that fails. A proxy listener records each call as
 * "name:args" and also keeps every call made off the main looper, so the first test can assert
 * that all listener calls reach the main thread. runUntil idles the main looper and sleeps for up
 * to 15 seconds, because callbacks can also come from background threads.
 */
package com.velvilin.sync

import MiveVia.Constants.Errors
import android.os.Looper
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BreathalyzerStandIn

@RunWith(RobolectricTestRunner::class)
class BacTrackManagerTest {
    /** Each listener call as "name:args", and every call that came off the main thread. */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val offMain: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * A call made off the main looper lands in offMain as well as in events.
     */
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BacTrackManager.Listener::class.java)) { _, m, args ->
        val event = m.name + (args?.joinToString(",", ":") ?: "")
        if (Looper.myLooper() != Looper.getMainLooper()) offMain += event
        events += event
        null
    } as BacTrackManager.Listener

    private fun runUntil(prefix: String) {
        val end = System.currentTimeMillis() + 15_000
        while (events.none { it.startsWith(prefix) } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(50)
        }
        assertTrue("no $prefix in $events", events.any { it.startsWith(prefix) })
    }

    @Test
    fun connectsRunsATestAndDeliversTheResultWithItsSerialOnTheMainThread() {
        val standIn = BreathalyzerStandIn(0.064f).apply { install() }
        val manager = BacTrackManager(RuntimeEnvironment.getApplication(), "key", listener)
        // A null result from start means it reported no error message.
        assertNull(manager.start())
        manager.connectNearest()
        runUntil("onConnected")
        // onConnecting must be reported before anything else.
        assertEquals("onConnecting", events.first())
        manager.startTest()
        runUntil("onResults")
        val names = events.map { it.substringBefore(':') }
        for (step in listOf("onCountdown", "onBlowStart", "onBlowProgress", "onAnalyzing")) assertTrue(names.toString(), step in names)
        // The last event is the result, carrying the BAC 0.064 and the device serial.
        assertEquals("onResults:0.064,${standIn.serial}", events.last())
        assertEquals(emptyList<String>(), offMain)
    }

    @Test
    fun aFailedStartGivesTheLibrarysMessageAndAnErrorCodeReadsAsText() {
        val manager = BacTrackManager(RuntimeEnvironment.getApplication(), "key", listener)
        // With no BreathalyzerStandIn installed, start returns the library's message instead of
        // null.
        assertEquals("Bluetooth LE is not supported on this device", manager.start())
        // The library callback is called directly with an error code, and the listener sees it, as
        // text, only after the main looper idles.
        manager.BACtrackError(Errors.ERROR_INFLOW_ERROR.toInt())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onError:Inflow error"), events)
    }
}
