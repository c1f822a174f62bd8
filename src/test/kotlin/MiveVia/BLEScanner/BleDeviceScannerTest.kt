/*
 * Feeds hand-built BLE advertisements straight into the scan callbacks registered on the shadow LE
 * scanner and checks how BleDeviceScanner classifies, dedupes and ranks the devices it reports to
 * its ScanListener. The helpers build advertising data structures byte by byte: a length, an AD
 * type, then the data, with 16-bit and 128-bit UUIDs written little-endian. The other two tests
 * check that a stopped scan ignores late results and that the timer of a failed scan does not end
 * a scan started after it.
 */
package MiveVia.BLEScanner

import MiveVia.API.BACtrackAPI
import MiveVia.Constants.BACTrackDeviceType
import MiveVia.Constants.Services
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BleDeviceScannerTest {
    /**
     * The shadow adapter is enabled before the scanner is built from it.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }
    private val found = mutableListOf<BACtrackAPI.BACtrackDevice>()
    private var timeouts = 0
    /**
     * found keeps the reported devices in order, timeouts counts scanTimedOut calls, and scan
     * failures are ignored.
     */
    private val scanner = BleDeviceScanner(adapter, object : BleDeviceScanner.ScanListener {
        override fun foundDevice(device: BACtrackAPI.BACtrackDevice) { found.add(device) }
        override fun scanTimedOut() { timeouts++ }
        override fun scanFailed(i: Int) {}
    }, null)

    /**
     * The length byte counts the type byte plus the data, so a two-byte payload is framed as 3,
     * type, payload.
     */
    private fun ad(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data
    /**
     * Each 16-bit id is written low byte first, so 0x180F becomes 0x0F, 0x18.
     */
    private fun uuid16(vararg ids: Int) = ad(0x03, ids.flatMap { listOf(it.toByte(), (it shr 8).toByte()) }.toByteArray())
    /**
     * The 16 UUID bytes go out fully reversed: the least significant long first, each long
     * little-endian.
     */
    private fun uuid128(u: UUID) = ad(0x07, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(u.leastSignificantBits).putLong(u.mostSignificantBits).array())
    private fun name(n: String) = ad(0x09, n.toByteArray())
    private val flags = ad(0x01, byteArrayOf(0x06))

    /** Hands an advertisement to the scan callback the way the system does. */
    private fun advertise(address: String, deviceName: String?, record: ByteArray, rssi: Int = -50) {
        val device = adapter.getRemoteDevice(address).also { shadowOf(it).setName(deviceName) }
        // The shadow device gets the name too, so it is available from the BluetoothDevice as well
        // as from the record.
        val result = ScanResult(device, ScanRecord.parseFromBytes(record + ByteArray(4)), rssi, 0)
        // Delivers the result to every registered scan callback as a match.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /**
     * Expands a 16-bit id onto the Bluetooth base UUID, so 0x180F gives
     * 0000180f-0000-1000-8000-00805f9b34fb.
     */
    private fun base(id: Int) = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id))
    /**
     * Maps address to type; a repeated address would overwrite the earlier entry.
     */
    private fun types() = found.associate { it.device.address to it.type }

    @Test
    fun classifiesByAdvertisedServicesThenByName() {
        scanner.startScan(null, ScanSettings.Builder().build(), 0)
        // a C6 service wins over a name that would mean VIO
        advertise("00:00:00:00:00:01", "bacTrack X1", flags + name("bacTrack X1") + uuid128(Services.C6_GENERAL))
        // Classified as MOBILE from its 16-bit services, and its serviceUuids are checked in
        // advertised order below.
        advertise("00:00:00:00:00:02", "SmartBreathalyzer", flags + uuid16(0x180F, 0xFFF0, 0xFFA0))
        advertise("00:00:00:00:00:03", "bacTrack Vio", flags)
        // Device 4 is typed from its name alone, while device 5 and the nameless device 6 are left
        // out of the map and the count.
        advertise("00:00:00:00:00:04", "C_Family 8", flags)
        advertise("00:00:00:00:00:05", "Headphones", flags + uuid16(0x180F))
        advertise("00:00:00:00:00:06", null, flags + uuid16(0xFFF0))
        // Same address again with a stronger signal: it is not reported a second time, but it does
        // become the highest-RSSI device.
        advertise("00:00:00:00:00:01", "bacTrack X1", uuid128(Services.C6_GENERAL), rssi = -30)
        assertEquals(mapOf(
            "00:00:00:00:00:01" to BACTrackDeviceType.BACTrackDeviceType_C6,
            "00:00:00:00:00:02" to BACTrackDeviceType.BACTrackDeviceType_MOBILE,
            "00:00:00:00:00:03" to BACTrackDeviceType.BACTrackDeviceType_VIO,
            "00:00:00:00:00:04" to BACTrackDeviceType.BACTrackDeviceType_C6), types())
        assertEquals(listOf(base(0x180F), base(0xFFF0), base(0xFFA0)), found[1].serviceUuids)
        assertEquals(4, found.size) // a repeat advertisement is not reported again
        // -30 beats the -50 default used by every other advertisement.
        assertEquals(-30, scanner.deviceWithHighestRssi.rssi)
    }

    @Test
    fun resultsAfterStopScanAreIgnored() {
        scanner.startScan(null, ScanSettings.Builder().build(), 0)
        // The callbacks are captured before stopScan so a late result can still be delivered to
        // them.
        val callbacks: Set<ScanCallback> = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toSet()
        scanner.stopScan()
        val result = ScanResult(adapter.getRemoteDevice("00:00:00:00:00:07"), ScanRecord.parseFromBytes(uuid128(Services.C6_GENERAL)), -40, 0)
        callbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        assertEquals(0, found.size)
    }

    @Test
    fun aFailedScansTimeoutDoesNotStopTheNextScan() {
        val looper = shadowOf(Looper.getMainLooper())
        scanner.startScan(null, ScanSettings.Builder().build(), 1000)
        // The first scan fails at once, leaving its 1000 ms timer pending.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR) }
        looper.idleFor(Duration.ofMillis(500))
        // The second scan starts at 500 ms. At 1200 ms the first scan's 1000 ms have passed, yet
        // the scan still runs with no timeout. At 1600 ms, past the second scan's end at 1500 ms,
        // exactly one timeout has arrived.
        scanner.startScan(null, ScanSettings.Builder().build(), 1000)
        looper.idleFor(Duration.ofMillis(700))
        assertTrue(scanner.isScanning)
        assertEquals(0, timeouts)
        looper.idleFor(Duration.ofMillis(400))
        assertEquals(1, timeouts)
    }
}
