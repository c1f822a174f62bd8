/*
 * Drives BACtrackAPI end to end under Robolectric against a BreathalyzerStandIn, recording every
 * BACtrackAPICallbacks call as a string and polling until an expected event shows up. Most tests
 * first go through connected(), which installs the device, asks for the nearest breathalyzer and
 * waits for its serial callback; they then run a countdown or send an error frame. Two tests build
 * the API without a device: one scans with Bluetooth on and nothing found, one with the adapter
 * left off. The library's blow timer runs on the wall clock, so runUntil both idles the main
 * looper and sleeps, and callbacks from either source are seen.
 */
package MiveVia.API

import MiveVia.Exceptions.BluetoothNotEnabledException
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BreathalyzerStandIn
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class BACtrackAPITest {
    private val app = RuntimeEnvironment.getApplication()
    /** Each callback as "name" or "name:args". */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * A dynamic proxy implements every callback method at once; each call is appended as its name
     * plus ':' and the comma-joined arguments, so a countdown of 3 becomes "BACtrackCountdown:3",
     * and the proxy returns null.
     */
    private val callbacks = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BACtrackAPICallbacks::class.java)) { _, m, args ->
        events += m.name + (args?.joinToString(",", ":") ?: ""); null
    } as BACtrackAPICallbacks

    /**
     * Prefix match, so "BACtrackResults" also matches "BACtrackResults:0.042". The lock is held
     * because iterating a synchronizedList is not guarded by the list itself.
     */
    private fun has(event: String) = synchronized(events) { events.any { it.startsWith(event) } }

    /** Idles the main looper, in steps, while the library's blow timer runs on the wall clock. */
    private fun runUntil(event: String) {
        // Gives up after ten seconds of wall time and then fails, printing the events seen so far.
        val end = System.currentTimeMillis() + 10_000
        while (!has(event) && System.currentTimeMillis() < end) {
            // Each pass advances the looper clock by 500 ms and sleeps 50 ms of real time so
            // background threads can post their callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(50)
        }
        assertTrue("no $event in $events", has(event))
    }

    private fun connected(standIn: BreathalyzerStandIn): BACtrackAPI {
        standIn.install()
        val api = BACtrackAPI(app, callbacks, "key")
        api.connectToNearestBreathalyzer()
        // Waits until this device's serial is reported, which the tests take as the point where
        // the API is ready for a test.
        runUntil("BACtrackSerial:${standIn.serial}")
        return api
    }

    @Test
    fun connectsToTheNearestBreathalyzerAndReportsC8AndSerial() {
        connected(BreathalyzerStandIn(0.05f))
        assertTrue(events.toString(), events.contains("BACtrackConnected:BACTrackDeviceType_C8"))
        assertEquals("BACtrackSerial:10008642", events.last { it.startsWith("BACtrackSerial") })
    }

    @Test
    fun aTestRunsFromCountdownToTheStandInsBac() {
        val api = connected(BreathalyzerStandIn(0.042f))
        // Clears the connection events so the distinct-name list below holds only the test stages.
        events.clear()
        assertTrue(api.startCountdown())
        runUntil("BACtrackResults")
        // distinct keeps first appearances in order, so this checks the order of stages even if a
        // stage is reported many times.
        assertEquals(listOf("BACtrackCountdown", "BACtrackStart", "BACtrackBlow", "BACtrackAnalyzing", "BACtrackResults"),
            events.map { it.substringBefore(':') }.distinct())
        assertEquals(listOf("BACtrackCountdown:3", "BACtrackCountdown:2", "BACtrackCountdown:1"), events.filter { it.startsWith("BACtrackCountdown") })
        // The last event is the result, and its number must be within 0.0005 of the 0.042 given to
        // the device.
        assertEquals(0.042f, events.last().substringAfter(':').toFloat(), 0.0005f)
    }

    @Test
    fun anErrorFrameReportsBACtrackError() {
        val api = connected(BreathalyzerStandIn(0.042f, fail = true))
        api.startCountdown()
        runUntil("BACtrackError")
        // The error frame reaches the callback as code 2, and no result is reported after it.
        assertTrue(events.toString(), events.contains("BACtrackError:2"))
        assertTrue(events.none { it.startsWith("BACtrackResults") })
    }

    @Test
    fun aScanThatFindsNothingTimesOut() {
        // Bluetooth LE is present and the adapter is on, but no device is installed, so the scan
        // can only end by timing out.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        BACtrackAPI(app, callbacks, "key").connectToNearestBreathalyzer()
        runUntil("BACtrackConnectionTimeout")
        assertTrue(events.none { it.startsWith("BACtrackConnected") })
    }

    @Test(expected = BluetoothNotEnabledException::class)
    fun bluetoothOffThrows() {
        // The LE feature is present but the adapter is never enabled, so the constructor itself
        // throws.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        BACtrackAPI(app, callbacks, "key")
    }
}
