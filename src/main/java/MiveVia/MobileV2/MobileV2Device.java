package MiveVia.MobileV2;

import MiveVia.API.BreathalyzerCallbacks;
import MiveVia.API.GattCallbacks;
import MiveVia.Commands.Command.CommandListener;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ReadCharacteristicCommand;
import MiveVia.Commands.WriteCharacteristicCommand;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Mobile.MessageParser;
import MiveVia.MobileV2.Constants.DescriptorUuids;
import MiveVia.MobileV2.Constants.GattUuids;
import MiveVia.MobileV2.Constants.ServiceUuids;
import MiveVia.Utilities.HexUtil;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * Communicates with the MobileV2 breathalyzer and provides access to its data.
 */
public class MobileV2Device implements GattCallbacks
{
    /**
     * Fixed advertised name for this device type.
     */
    public static final String deviceName = "SmartBreathalyzerV2";

    /**
     * A string representing the log tag for this class.
     */
    private static final String logTag = "BACtrackAPI_MobileV2";

    /**
     * At or above this voltage the battery level is 4 (full).
     */
    private static final float fullVoltageThreshold = 5.9f;
    /**
     * At or above this voltage the battery level is at least 3.
     */
    private static final float highVoltageThreshold = 4.0f;
    /**
     * At or above this voltage the battery level is at least 2.
     */
    private static final float mediumVoltageThreshold = 3.8f;
    /**
     * Below this voltage the battery level is 0.
     */
    private static final float lowVoltageThreshold = 3.7f;

    /**
     * A boolean representing whether or not services have been discovered.
     */
    private boolean servicesDiscovered;
    /**
     * The last level written by setLedOneIntensity; written again when pulseLedOne(false) is called.
     */
    private int ledOneIntensity = 0;

    /**
     * The last level written by setLedTwoIntensity; written again when pulseLedTwo(false) is called.
     */
    private int ledTwoIntensity = 0;

    MessageParser messageParser = new MessageParser();

    /**
     * The parent application's context. This is passed as a parameter to
     * the communicator constructor.
     */
    private final Context context;

    /**
     * The instance of BluetoothGatt associated with the current connected device.
     */
    private BluetoothGatt gatt;

    /**
     * Receives the values read from the device (battery level, firmware version,
     * serial number, use count, etc.). It is passed as a parameter
     * to the communicator's constructor.
     */
    private final BreathalyzerCallbacks callback;

    /**
     * Queue that runs the read and write commands sent to the breathalyzer.
     */
    private final CommandQueue commandQueue;
    /**
     * A callback which we set to be called whenever read/write commands are finished
     * waiting for the breathalyzer to receive them.
     */
    private final CommandListener commandCallback;

    /**
     * A boolean representing whether a device is connected or not.
     */
    private boolean connected;

    /**
     * Last reported voltage in volts
     */
    private float lastVoltage;

    /**
     * Last reported battery level int
     * -1 means not level determined for that device yet
     */
    private int batteryLevel;

    /***
     * Based on voltage returned, updates the corresponding Battery Level then calls callback
     * @param voltage    battery voltage in volts
     */
    public void updateBatteryLevel(float voltage)
    {
        // A negative level means nothing has been measured yet, as set in the constructor. The
        // first reading is mapped directly, so the caller gets a level right away. For example,
        // 3.75 V maps to 1 and 5.9 V maps to 4.
        if(batteryLevel < 0)
        {
            // No level determined yet, so take the level of this voltage directly
            if(voltage < lowVoltageThreshold) {
                batteryLevel = 0;
            } else if(voltage < mediumVoltageThreshold) {
                batteryLevel = 1;
            } else if(voltage < highVoltageThreshold) {
                batteryLevel = 2;
            } else if(voltage < fullVoltageThreshold) {
                batteryLevel = 3;
            } else {
                batteryLevel = 4;
            }
        }
        else
        {
            // Lets make sure values are consistent
            if(voltage <= lowVoltageThreshold && lastVoltage <= lowVoltageThreshold) {

                batteryLevel = 0;

            } else if(voltage > lowVoltageThreshold && lastVoltage > lowVoltageThreshold && voltage <= mediumVoltageThreshold && lastVoltage <= mediumVoltageThreshold) {

                batteryLevel = 1;

            } else if(voltage > mediumVoltageThreshold && lastVoltage > mediumVoltageThreshold && voltage <= highVoltageThreshold && lastVoltage <= highVoltageThreshold) {

                batteryLevel = 2;

            } else if(voltage > highVoltageThreshold && lastVoltage > highVoltageThreshold && voltage <= fullVoltageThreshold && lastVoltage <= fullVoltageThreshold) {

                batteryLevel = 3;

            } else if(voltage > fullVoltageThreshold && lastVoltage > fullVoltageThreshold) {

                batteryLevel = 4;

            }

            // The level only changes when two consecutive reports agree, otherwise it stays the same
        }
        // Stored after the comparison so the next call compares against this reading.
        lastVoltage = voltage;
        // The callback fires on every reading, even when the level did not change.
        callback.BACtrackBatteryLevel(batteryLevel);
    }

    /**
     * Handle the callbacks for characteristic reads and changes.
     *
     * @param gatt           The GATT of the device which changed its characteristic.
     * @param characteristic The characteristic which changed.
     */
    public void handleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        final UUID characteristicUuid = characteristic.getUuid();
        final byte[] valueRead = characteristic.getValue();

        // A null value is only logged, and no callback fires.
        if (valueRead == null)
        {
            Log.e(logTag, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUuid));
        }
        else if (characteristicUuid.equals(GattUuids.firmwareVersionUuid))
        {
            String firmwareVersion = new String(valueRead);
            Log.d(logTag, String.format("Firmware version read: %s", firmwareVersion));
            callback.BACtrackFirmwareVersion(firmwareVersion);
        }
        else if (characteristicUuid.equals(GattUuids.batteryLevelUuid))
        {
            // The mask reads the byte as unsigned, giving 0..255.
            int battery = (valueRead[0]&0xFF);
            // Scale the raw reading to volts, starting at 3.0 V
            float batteryVoltage = (battery * 0.01f) * (4.2f - 3.0f) + 3.0f;
            Log.d(logTag, String.format("Battery voltage read: %s", valueRead[0]));
            updateBatteryLevel(batteryVoltage);
            // The unsigned reading is cast back to a byte, so values above 127 become negative
            // bytes.
            callback.sendSkynCommand((byte) battery);
        }
        else if (characteristicUuid.equals(GattUuids.notifyUuid))
        {
            // The parser keeps its own state, and getUseCount later reports the use count
            // from it.
            messageParser.parsePacket(valueRead, callback, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        }
        else if (characteristicUuid.equals(GattUuids.serialNumberUuid))
        {
            String serialNumber = new String(valueRead);
            callback.BACtrackSerial(serialNumber);
        }
        else
        {
            final String characteristicValue = HexUtil.toSpacedHex(valueRead);
            Log.d(logTag, String.format("Unknown characteristic read: %s is %s", characteristicUuid, characteristicValue));
        }
    }

    @Override
    public void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(logTag, "Service discovery failed: " + status);
            return;
        }
        Log.d(logTag, "Service discovery completed successfully");

        // Only a successful discovery marks services as discovered and allows reads.
        servicesDiscovered = true;
    }

    @Override
    public boolean getFirmwareVersion() {
        return readCharacteristic(ServiceUuids.deviceInfoServiceUuid, GattUuids.firmwareVersionUuid);
    }

    @Override
    public boolean pulseLedOne(boolean state) {
        if(state) {
            return writeCharacteristic(new byte[]{0x01,0x01},ServiceUuids.serviceUuid,GattUuids.ledUuid);
        } else
            return setLedOneIntensity(ledOneIntensity);
    }

    @Override
    public boolean pulseLedTwo(boolean state) {
        if(state)
            return writeCharacteristic(new byte[]{0x01,0x02},ServiceUuids.serviceUuid,GattUuids.ledUuid);
        else {
            // Turning this off rewrites the last level given to setLedTwoIntensity.
            return setLedTwoIntensity(ledTwoIntensity);
        }
    }

    @Override
    public boolean turnOnLedOne(boolean state) {
        // Passing true or false overwrites ledOneIntensity with 255 or 0, which changes what
        // pulseLedOne(false) will write later.
        return setLedOneIntensity(state ? 255 : 0);
    }

    @Override
    public boolean turnOnLedTwo(boolean state) {
        // Passing true or false overwrites ledTwoIntensity with 255 or 0, which changes what
        // pulseLedTwo(false) will write later.
        return setLedTwoIntensity(state ? 255 : 0);
    }

    @Override
    public void onGattCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {

    }

    /**
     * Called when a descriptor write completes. Nothing needs to be done for this device.
     *
     * @param gatt       The GATT of the device associated with the descriptor.
     * @param descriptor The descriptor which was written.
     */
    @Override
    public void onGattDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
    }

    @Override
    public boolean writeUnitsToDevice(BACtrackUnit unit) {
        return false;
    }

    @Override
    public boolean setLedTwoIntensity(int level) {
        // The level is cached before the write is attempted, so it is kept even if the write fails
        // to queue.
        ledTwoIntensity = level;
        // The byte cast keeps only the low 8 bits. For example, 256 is sent as 0 and 255 is sent
        // as 0xFF.
        return writeCharacteristic(new byte[]{0x00,0x02,(byte) level},ServiceUuids.serviceUuid,GattUuids.ledUuid);
    }

    /**
     * Construct a new communicator and set up the device.
     *
     * @param context  The context that this communicator should use. This is the parent application's context.
     * @param queue    A command queue to share for interacting with the device
     * @param callback A listener for asynchronous messages to the communicator.
     */
    public MobileV2Device(Context context, CommandQueue queue, CommandListener commandCallbackParam, BluetoothGatt gattParam, BreathalyzerCallbacks callback)
    {
        this.context = context;
        commandQueue = queue;
        this.callback = callback;
        commandCallback = commandCallbackParam;
        gatt = gattParam;

        // Assume the device is already connected
        connected = true;

        Log.d(logTag, "BACtrackAPI created successfully.");
        // Both values start at -1 so the first call to updateBatteryLevel uses the direct mapping.
        lastVoltage = -1;
        batteryLevel = -1;
    }

    /**
     * Queues a read of the given characteristic. The value is delivered to
     * {@link #onGattCharacteristicRead onGattCharacteristicRead} once the read completes.
     *
     * @param serviceUuid        UUID of service of desired characteristic
     * @param characteristicUuid UUID of desired characteristic
     * @return Whether or not the operation was successfully queued to be executed.
     */

    private boolean readCharacteristic(UUID serviceUuid, UUID characteristicUuid)
    {
        String errorMessage = null;

        // Reads check connection and service discovery first. A failure is logged and false is
        // returned without anything being queued.
        if (!connected)
        {
            errorMessage = "Cannot request characteristic read: mBreathalyzerIsConnected is false";
        }
        else if (!servicesDiscovered)
        {
            errorMessage = "Cannot request characteristic read: mServicesDiscovered is false";
        }
        else
        {
            final BluetoothGattService service = gatt.getService(serviceUuid);
            if (service == null)
            {
                errorMessage = "Cannot request characteristic read: service is null";
            }
            else
            {
                final BluetoothGattCharacteristic targetCharacteristic = service.getCharacteristic(characteristicUuid);
                if (targetCharacteristic == null)
                {
                    errorMessage = "Cannot request characteristic read: characteristic is null";
                }
                else
                {
                    ReadCharacteristicCommand command = new ReadCharacteristicCommand(commandCallback, gatt, targetCharacteristic);

                    // Returning true only means the read was queued; the value arrives later
                    // through the GATT callbacks.
                    commandQueue.enqueue(command);

                    return true;
                }
            }
        }
        Log.e(logTag, errorMessage);
        return false;
    }

    /**
     * Attempt to write to the specified characteristic.
     *
     * @param serviceUuid        UUID of service of desired characteristic
     * @param characteristicUuid UUID of desired characteristic
     * @param toWrite            The value to write into the characteristic
     * @return true if the operation was successful, or false if some kind of error occurred.
     */
    private boolean writeCharacteristic(byte[]toWrite, UUID serviceUuid, UUID characteristicUuid)
    {
        // Unlike reads, writes do not check connected or servicesDiscovered. A missing service or
        // characteristic simply returns false.
        BluetoothGattService service = gatt.getService(serviceUuid);

        BluetoothGattCharacteristic targetCharacteristic = (service != null) ? service.getCharacteristic(characteristicUuid) : null;

        if (targetCharacteristic == null)
        {
            Log.e(logTag, String.format("Characteristic (UUID: %s) is null", characteristicUuid));
        }
        else
        {
            // Setting the value locally before queueing is what the platform write sends. The
            // bytes are also given to the command.
            boolean successfulLocalValue = targetCharacteristic.setValue(toWrite);
            if (!successfulLocalValue)
            {
                Log.e(logTag, String.format("Could not set local value of characteristic (UUID: %s)", characteristicUuid));
            }
            else
            {
                // Default write type means a write with response, so completion is reported
                // through onGattCharacteristicWrite.
                targetCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                WriteCharacteristicCommand command = new WriteCharacteristicCommand(commandCallback, gatt, targetCharacteristic, toWrite);
                commandQueue.enqueue(command);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setLedOneIntensity(int level) {
        // The level is stored before the write is attempted, so pulseLedOne(false) reuses it even
        // if this write failed.
        ledOneIntensity = level;
        return writeCharacteristic(new byte[]{0x00,0x01,(byte) level},ServiceUuids.serviceUuid,GattUuids.ledUuid);
    }

    /**
     * Reports the current use count to the callback.
     *
     * @return always true.
     */
    @Override
    public boolean getUseCount()
    {
        callback.BACtrackUseCount(messageParser.getUseCount());
        return true;
    }

    @Override
    public boolean getBreathalyzerCalibrationResults() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onConnected() {
        callback.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
    }

    /**
     * Writes the ready-check command to the command service.
     *
     * @return true if the command was queued.
     */
    @Override
    public boolean startCountdown()
    {
        // This fixed four-byte packet is written to the command service, not to the main service
        // used by the other writes.
        return writeCharacteristic(new byte[]{0x02,0x72,0x03,(byte)0xE0},ServiceUuids.commandServiceUuid,GattUuids.writeUuid);
    }

    @Override
    public boolean getBreathalyzerBatteryVoltage() {
        return readCharacteristic(ServiceUuids.batteryServiceUuid,GattUuids.batteryLevelUuid);
    }

    @Override
    public UUID getCharacteristicUuid() {
        return GattUuids.notifyUuid;
    }

    @Override
    public void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        handleCharacteristicRead(gatt, characteristic);
    }

    @Override
    public void onGattCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int integer) {
        // Notifications are handled the same way as reads, so both are routed by characteristic
        // UUID.
        handleCharacteristicRead(gatt, characteristic);
    }

    @Override
    public UUID getServiceUuid() {
        return ServiceUuids.commandServiceUuid;
    }

    @Override
    public UUID getDescriptorUuid() {
        return DescriptorUuids.clientConfigUuid;
    }


    @Override
    public boolean resetBACTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getBreathalyzerSerialNumber() {
        Log.d(logTag, "Requesting getSerialNumber");
        return readCharacteristic(ServiceUuids.deviceInfoServiceUuid, GattUuids.serialNumberUuid);
    }

    @Override
    public boolean getBreathalyzerProtectionBit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getBreathalyzerTransmitPower() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean readUnitsFromDevice() {
        return false;
    }

    public boolean testCall() {
        Log.e(logTag, "testCall currently not used for Mobile");
        return false;
    }

    @Override
    public void resetDevice() {

    }

}
