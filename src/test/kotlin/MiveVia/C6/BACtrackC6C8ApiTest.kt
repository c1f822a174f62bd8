/*
 * Feeds raw frames to BACtrackC6C8Api.onGattCharacteristicChanged with no Bluetooth objects behind
 * it and reads back the BreathalyzerCallbacks calls through CallbackRecorder. Each frame is a byte
 * array on the custom characteristic. The tests cover status frames across a test, a blow timer
 * that runs in real time, an error frame that cancels that timer, unit and use-count frames, and
 * battery levels banded from voltage frames.
 */
package MiveVia.C6

import MiveVia.C6.Constants.C6Characteristics
import MiveVia.CallbackRecorder
import MiveVia.Constants.BACtrackUnit
import android.bluetooth.BluetoothGattCharacteristic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BACtrackC6C8ApiTest {
    private val rec = CallbackRecorder()
    /**
     * The four leading constructor arguments are null, so only frame parsing and callbacks are
     * exercised.
     */
    private val api = BACtrackC6C8Api(null, null, null, null, rec.callbacks)

    private fun char(uuid: UUID, bytes: ByteArray) = BluetoothGattCharacteristic(uuid, 0, 0).apply { value = bytes }

    /** Delivers a frame from the custom characteristic the way the GATT callback does. */
    private fun frame(vararg b: Int) = api.onGattCharacteristicChanged(null, char(C6Characteristics.customCharacteristic, ByteArray(b.size) { b[it].toByte() }))

    @Test
    fun statusFramesReportCountdownStartAndResult() {
        frame(0x80, 0x01, 5)
        frame(0x80, 0x02, 0)
        // The last two bytes 0x01, 0x2C form 300, reported below as 0.300.
        frame(0x80, 0x06, 0, 0x01, 0x2C)
        assertEquals(listOf("BACtrackCountdown", "BACtrackStart", "BACtrackResults"), rec.names())
        assertEquals(5, rec.args("BACtrackCountdown")[0])
        assertEquals(0.300f, rec.args("BACtrackResults")[0] as Float, 1e-6f)
    }

    @Test
    fun blowTimerCountsDownOnceAndReachesAnalyzing() {
        frame(0x80, 0x03, 0)
        frame(0x80, 0x03, 0) // a second blow frame while blowing starts no second timer
        // The blow timer runs in real time, so the test polls up to ten seconds for analyzing,
        // then waits 300 ms more so a second timer would show up.
        val end = System.currentTimeMillis() + 10_000
        while (rec.args("BACtrackAnalyzing").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        Thread.sleep(300)
        val blows = rec.args("BACtrackBlow").map { it as Float }
        assertEquals(1, rec.args("BACtrackAnalyzing").size)
        assertEquals(0f, blows.last())
        // Every blow value but the final 0 lies in (0, 1], and the list never rises.
        assertTrue(blows.dropLast(1).all { it > 0f && it <= 1f })
        assertEquals(blows.sortedDescending(), blows)
    }

    @Test
    fun errorFrameStopsBlowTimerAndNextTestBlowsAgain() {
        frame(0x80, 0x03, 0)
        // Lets the blow timer report some progress before the error frame.
        Thread.sleep(250)
        frame(0x80, 0x08, 0)
        assertEquals(listOf<Any?>(2), rec.args("BACtrackError"))
        Thread.sleep(250)
        val stopped = rec.args("BACtrackBlow").size
        Thread.sleep(300)
        // No blow progress arrives after the error, so the timer has stopped.
        assertEquals(stopped, rec.args("BACtrackBlow").size)
        frame(0x80, 0x02, 0)
        // A new start frame then a blow frame restart the timer, and the cancelled run never
        // reaches analyzing.
        frame(0x80, 0x03, 0)
        Thread.sleep(250)
        assertTrue(rec.args("BACtrackBlow").size > stopped)
        assertEquals(0, rec.args("BACtrackAnalyzing").size)
    }

    @Test
    fun unitAndUseCountFrames() {
        frame(0x85, 0, 0x09, 1)
        // Bytes 0x10, 0x02 give 528 (0x0210), so the use count is read low byte first.
        frame(0x85, 0, 0x10, 0x02)
        assertEquals(listOf<Any?>(BACtrackUnit.BACtrackUnit_mgL), rec.args("BACtrackUnits"))
        assertEquals(listOf<Any?>(528), rec.args("BACtrackUseCount"))
    }

    @Test
    fun voltageFramesBandBatteryLevelWithHysteresis() {
        // Voltage bytes are read low byte first as millivolts: 0x0F0A is 3850 and 0x0FD2 is 4050.
        frame(0x88, 0x0A, 0x0F) // 3.850 V: first reading is banded directly
        frame(0x88, 0xD2, 0x0F) // 4.050 V once: level kept
        frame(0x88, 0xD2, 0x0F) // 4.050 V twice: level moves up
        assertEquals(listOf<Any?>(2, 2, 3), rec.args("BACtrackBatteryLevel"))
    }
}
