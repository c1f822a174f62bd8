/*
 * Is the contract for a device-specific GATT handler. It receives Android BluetoothGatt events
 * such as service discovery, characteristic changes, reads and writes, and descriptor writes. It
 * also exposes device commands such as countdown start, LED control, unit reads and writes, and
 * queries for serial, firmware, battery voltage, use count, transmit power, protection bit and
 * calibration. GattDelegate hands the boolean results of the shared commands back to its callers,
 * and the UUID getters name the service, characteristic and descriptor the handler works with.
 */
package MiveVia.API;

import MiveVia.Constants.BACtrackUnit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public interface GattCallbacks {
    void onGattServicesDiscovered(BluetoothGatt gatt, int status);

    void onGattCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic);

    void onGattCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status);

    void onGattDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status);

    boolean startCountdown();

    boolean setLedOneIntensity(int intensity);

    boolean writeUnitsToDevice(BACtrackUnit units);

    /**
     * Implementations may throw UnsupportedOperationException when the device has no such LED.
     */
    boolean pulseLedOne(boolean b) throws UnsupportedOperationException;

    void onGattCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status);

    boolean resetBACTimeout();

    boolean setLedTwoIntensity(int intensity);

    /**
     * Like pulseLedOne, this may throw UnsupportedOperationException; GattDelegate.turnOnLedOne
     * turns that into a false result.
     */
    boolean turnOnLedOne(boolean b) throws UnsupportedOperationException;

    boolean getBreathalyzerTransmitPower();

    boolean turnOnLedTwo(boolean b);

    UUID getCharacteristicUuid();

    boolean pulseLedTwo(boolean b);

    UUID getDescriptorUuid();

    boolean getUseCount();

    boolean readUnitsFromDevice();

    boolean getBreathalyzerCalibrationResults();

    void onConnected();

    UUID getServiceUuid();

    boolean getBreathalyzerBatteryVoltage();

    boolean getBreathalyzerProtectionBit();

    void resetDevice();

    boolean getBreathalyzerSerialNumber();

    boolean getFirmwareVersion();


}
