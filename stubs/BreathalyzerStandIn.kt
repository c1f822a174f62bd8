// Stands in for the breathalyzer, a device that can't be had here: it plays one C8 over
// Robolectric's Bluetooth shadows and computes its replies from the BAC it is given.
package stubs

import MiveVia.C6.Constants.C6Characteristics
import MiveVia.C6.Constants.C6Descriptors
import MiveVia.C6.Constants.C6Messages
import MiveVia.C6.Constants.C6Services
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A C8 that advertises the C6/C8 service, offers its serial number and the vendor service on
 * connect, and answers the start code with countdown, start, blow and a result frame for [bac]
 * (or, when [fail] is set, a blow-error frame after start). Every reply is posted to the main
 * looper, so a test idles that looper (and waits out the library's 4 s blow timer) to see them.
 */
class BreathalyzerStandIn(
    private val bac: Float,
    private val fail: Boolean = false,
    val serial: String = "10008642",
    val name: String = "C_Family-SI",
    val address: String = "0C:08:00:00:00:01",
) {
    private val main = Handler(Looper.getMainLooper())

    /** Switches the phone's Bluetooth LE on and starts advertising. */
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::connect)
        val service = C6Services.customService
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val advertisement = byteArrayOf(17, 0x07) + uuid + byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
    }

    private fun connect(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val info = BluetoothGattService(C6Services.deviceInformationService, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val serialNumber = BluetoothGattCharacteristic(C6Characteristics.serialNumber, PROPERTY_READ, PERMISSION_READ)
        serialNumber.value = serial.toByteArray()
        info.addCharacteristic(serialNumber)
        val vendor = BluetoothGattService(C6Services.vendorService, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val custom = BluetoothGattCharacteristic(C6Characteristics.customCharacteristic,
            PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY, PERMISSION_READ or PERMISSION_WRITE)
        custom.addDescriptor(BluetoothGattDescriptor(C6Descriptors.clientCharacteristicConfiguration, PERMISSION_READ or PERMISSION_WRITE))
        vendor.addCharacteristic(custom)
        shadow.addDiscoverableService(info)
        shadow.addDiscoverableService(vendor)
        shadow.allowCharacteristicNotification(custom)
        val app = shadow.gattCallback
        // The shadow calls back inside the app's own call; a real link answers later, so post.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                main.post { app.onConnectionStateChange(g, status, newState) }
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                main.post { app.onServicesDiscovered(g, status) }
            }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                main.post { app.onDescriptorWrite(g, d, status) }
            }
            @Deprecated("platform") override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                main.post { app.onCharacteristicRead(g, ch, status) }
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                val written = shadow.latestWrittenBytes
                main.post { app.onCharacteristicWrite(g, ch, status) }
                if (ch.uuid == custom.uuid && written.contentEquals(byteArrayOf(C6Messages.startCode))) {
                    for ((delay, frame) in test()) main.postDelayed({ notify(g, custom, app, frame) }, delay)
                }
            }
        })
        shadow.notifyConnection(address)
    }

    private var blownAt = 0L

    /** Sends one frame; the result waits until the library's blow timer, on the wall clock, has run out. */
    private fun notify(g: BluetoothGatt, ch: BluetoothGattCharacteristic, app: BluetoothGattCallback, frame: ByteArray) {
        if (frame[1] == 0x06.toByte() && System.currentTimeMillis() < blownAt + 5000) {
            main.postDelayed({ notify(g, ch, app, frame) }, 100)
            return
        }
        if (frame[1] == 0x03.toByte()) blownAt = System.currentTimeMillis()
        ch.value = frame
        app.onCharacteristicChanged(g, ch)
    }

    /** The frames of one test with their delays in ms: countdown 3..1, start, then blow and result, or an error. */
    private fun test(): List<Pair<Long, ByteArray>> {
        val frames = (3 downTo 1).map { 1000L * (4 - it) to frame(0x01, it) } + (4000L to frame(0x02, 0))
        if (fail) return frames + (5000L to frame(0x08, 0))
        val milli = Math.round(bac * 1000)
        return frames + (5000L to frame(0x03, 0)) +
            (10000L to byteArrayOf(0x80.toByte(), 0x06, 0, (milli shr 8).toByte(), milli.toByte()))
    }

    private fun frame(opcode: Int, code: Int) = byteArrayOf(0x80.toByte(), opcode.toByte(), code.toByte())
}
