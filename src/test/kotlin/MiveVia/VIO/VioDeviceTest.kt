/*
 * Feeds VioDevice notification packets and battery voltages and checks the callbacks it makes.
 * Frames are rebuilt across notifications after leading junk bytes. Battery voltage is banded so
 * that a rise needs two readings. A command is refused while the device's GATT has no vendor
 * service.
 */
package MiveVia.VIO

import MiveVia.CallbackRecorder
import MiveVia.VIO.Constants.CharacteristicUuids
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VioDeviceTest {
    private val rec = CallbackRecorder()
    private val vio = VioDevice(null, null, null, null, rec.callbacks)

    /** Delivers one notification packet from the command characteristic, as the GATT callback does. */
    private fun packet(bytes: ByteArray) = vio.onGattCharacteristicChanged(null,
        BluetoothGattCharacteristic(CharacteristicUuids.responseNotifyUuid, 0, 0).apply { value = bytes })

    @Test
    fun messageSplitOverPacketsIsReassembledAfterGarbage() {
        // The result bytes 0x2C, 0x01 give 300, reported as 0.03 once the packets are joined.
        val frame = MessageCodec.buildMessage(byteArrayOf(0x81.toByte(), 0x85.toByte(), 0, 0x2C, 0x01))
        // Two junk bytes and the first 7 frame bytes, after which nothing may be reported yet.
        packet(byteArrayOf(0x33, 0x44) + frame.copyOfRange(0, 7))
        assertEquals(0, rec.args("BACtrackResults").size)
        // The other 13 bytes complete the 20-byte frame.
        packet(frame.copyOfRange(7, 20))
        assertEquals(listOf<Any?>(0.03f), rec.args("BACtrackResults"))
    }

    @Test
    fun batteryLevelChangesBandOnlyAfterTwoReadingsButDropsToEmptyAtOnce() {
        vio.updateBatteryLevel(3.75f) // first reading is banded directly
        vio.updateBatteryLevel(3.9f)
        vio.updateBatteryLevel(3.9f)
        vio.updateBatteryLevel(3.6f)
        // 3.75 V starts at 1. The first 3.9 V keeps 1 and the second moves to 2. 3.6 V drops to 0
        // at once.
        assertEquals(listOf<Any?>(1, 1, 2, 0), rec.args("BACtrackBatteryLevel"))
    }

    @Test
    fun aCommandBeforeTheVendorServiceIsFoundIsRefused() {
        // A shadow GATT on which no services were discovered, so the vendor service is missing.
        val gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:09")
            .connectGatt(RuntimeEnvironment.getApplication(), false, object : BluetoothGattCallback() {})
        assertFalse(VioDevice(null, null, null, gatt, rec.callbacks).startCountdown())
    }
}
