/*
 * Drives SkynApi by passing characteristic reads to onGattCharacteristicRead and recording its
 * callbacks. Packets on the serial RX characteristic are built from little-endian fields as
 * sensor, event and calibration records. The test checks that a sensor record is skipped until a
 * firmware version and calibration points are known, that records after it in the same packet
 * still count, and that the calibrated sample arrives afterwards.
 */
package MiveVia.Skyn

import MiveVia.CallbackRecorder
import MiveVia.Skyn.Constants.SkynGattUuids
import android.bluetooth.BluetoothGattCharacteristic
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SkynApiTest {
    private val rec = CallbackRecorder()
    private val skyn = SkynApi(null, null, null, null, rec.callbacks)

    private fun value(uuid: UUID, bytes: ByteArray) = skyn.onGattCharacteristicRead(null, BluetoothGattCharacteristic(uuid, 0, 0).apply { value = bytes }, 0)
    private fun packet(vararg b: Int) = value(SkynGattUuids.SERIAL_RX_UUID, ByteArray(b.size) { b[it].toByte() })
    /**
     * Splits v into n bytes, lowest first, so le(300, 2) gives 0x2C, 0x01.
     */
    private fun le(v: Int, n: Int) = IntArray(n) { (v shr (8 * it)) and 0xFF }
    private fun sensor(tac: Int) = intArrayOf(1, 0, *le(tac, 2), *le(2048, 2), *le(100, 2))
    /**
     * An event record: 2, a zero byte, a fixed four-byte value, the event code, then a zero.
     */
    private fun event(event: Int) = intArrayOf(2, 0, *le(1_700_000_000, 4), event, 0)
    /**
     * A calibration record with source, point and the concentration written as its IEEE float
     * bits, low byte first.
     */
    private fun calibration(source: Int, point: Int, concentration: Float) =
        intArrayOf(0x85, source, 1, 0, *le(point, 2), *le(java.lang.Float.floatToIntBits(concentration), 4), *le(1_700_000_000, 4))

    @Test
    fun sensorRecordsUseBothCalibrationPointsAndNeverStopTheRestOfAPacket() {
        // no firmware version and no calibration yet: the sample is skipped, the event after it still counts
        packet(0x94, *sensor(150), *event(0x0B))
        assertEquals(0, rec.args("handleSkynError").size)
        // Event code 0x0B is reported as 11 even though the sample before it was skipped.
        assertEquals(listOf(11), rec.args("handleSkynStatus").map { (it as SkynRecords.EventRecord).event })

        value(SkynGattUuids.FIRMWARE_VERSION_UUID, "4.1".toByteArray())
        packet(*calibration(1, 200, 0.08f))
        packet(*calibration(0, 100, 0f))
        packet(0x94, *sensor(150))
        // The calibrated sample comes through handleSkynError, as the recorder shows.
        assertEquals(40000.0, (rec.args("handleSkynError").single() as SkynRecords.SamplePoint).tac, 0.01)
    }
}
