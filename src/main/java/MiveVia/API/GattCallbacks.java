package MiveVia.API;

import MiveVia.Constants.BACtrackUnit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Low-level GATT hooks that GattDelegate forwards to once a BluetoothGatt exists.
 */
public interface GattCallbacks {
    void onGattStatus(BluetoothGatt gatt, int status);

    void onGattCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic);

    void onGattCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status);

    void onGattDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status);

    boolean isBreathalyzerReady();

    /**
     * Both this and isFeatureSupported take an image length, so callers must pass it even when
     * asking about a flag.
     */
    boolean isNotifyEnabled(int imageLength);

    boolean setUnit(BACtrackUnit units);

    /**
     * Implementations may throw UnsupportedOperationException when the device has no power
     * control.
     */
    boolean setPowerOn(boolean b) throws UnsupportedOperationException;

    void onGattCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status);

    boolean isCalibrated();

    boolean isFeatureSupported(int imageLength);

    /**
     * May throw UnsupportedOperationException; GattDelegate turns that into false.
     */
    boolean setLedEnabled(boolean b) throws UnsupportedOperationException;

    boolean isBusy();

    boolean setSensorEnabled(boolean b);

    UUID getServiceUuid();

    boolean setVibrationEnabled(boolean b);

    UUID getCharacteristicUuid();

    boolean isConnectedToDevice();

    boolean isSyncing();

    boolean isSkynPaired();

    void startPairing();

    UUID getSecondaryUuid();

    boolean isUpdating();

    boolean isSerialNumberKnown();

    void resetDevice();

    boolean isCharging();

    boolean isAuthorized();


}
