/*
 * Drives a C6 or C8 breathalyzer over Bluetooth GATT. Request methods become read or write
 * commands queued on the shared CommandQueue, and device replies come back through the GATT
 * callbacks, where they are decoded into BreathalyzerCallbacks events. Every write goes to one
 * vendor characteristic through sendCommand and writeCharacteristic, and notifications on that
 * same characteristic are split by their first byte in handleNotification. The constructor marks
 * the link connected, but readCharacteristic does nothing until onGattServicesDiscovered sets
 * servicesDiscovered. Shared state includes the battery hysteresis pair batteryLevel and
 * lastVoltage, and the blowing and blowAborted flags that a separate blow timer thread reads.
 */
package MiveVia.C6;

import MiveVia.API.BreathalyzerCallbacks;
import MiveVia.API.GattCallbacks;
import MiveVia.C6.Constants.C6Characteristics;
import MiveVia.C6.Constants.C6Descriptors;
import MiveVia.C6.Constants.C6Messages;
import MiveVia.C6.Constants.C6Services;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ReadCharacteristicCommand;
import MiveVia.Commands.WriteCharacteristicCommand;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Constants.Errors;
import MiveVia.Utilities.HexUtil;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as both the GATT callback receiver and a command listener; the command listener methods
 * here have empty bodies.
 */
public class BACtrackC6C8Api implements GattCallbacks, Command.CommandListener {

    public static final String FAMILY_NAME = "C_Family";
    private static final String LOG_TAG = "BACtrackAPI_C6_C8";
    /**
     * Every read and write built in this class is enqueued here rather than issued on gatt
     * directly.
     */
    private final CommandQueue commandQueue;
    private final BreathalyzerCallbacks callbacks;
    private BluetoothGatt gatt;
    /**
     * Passed to each ReadCharacteristicCommand and WriteCharacteristicCommand as its listener; it
     * is the listener given to the constructor, not this object.
     */
    private Command.CommandListener listener;
    /**
     * Set true by the constructor and never cleared in this class; only readCharacteristic checks
     * it.
     */
    private boolean connected;
    /**
     * False until onGattServicesDiscovered runs; it gates readCharacteristic but not
     * writeCharacteristic.
     */
    private boolean servicesDiscovered;
    /**
     * Voltage from the previous battery reading, which the band checks compare with the current
     * one.
     */
    private float lastVoltage;
    /**
     * Level from 0 to 4, or -1 before any reading; a negative value makes the battery methods map
     * the next voltage directly.
     */
    private int batteryLevel;
    /**
     * True while a blow timer is running; volatile because the timer thread clears it while the
     * notification path sets it.
     */
    private volatile boolean blowing;


    /**
     * Set by handleError, and cleared by the start frame (0x80 opcode 0x02) or by the timer when
     * it stops after an abort.
     */
    private volatile boolean blowAborted = false;
    ReentrantLock lock = new ReentrantLock();

    // In volts, as the 0x88 frames give them (3.0 V empty to 4.2 V full).
    private static final float LEVEL_THRESHOLD_1 = 3.7f;
    private static final float LEVEL_THRESHOLD_2 = 3.8f;
    private static final float LEVEL_THRESHOLD_3 = 4.0f;
    private static final float LEVEL_THRESHOLD_4 = 4.1f;


    /**
     * ASCII digit characters compared with the first byte of the serial number to tell a C6 ('0')
     * from a C8 ('1').
     */
    private static final int C6_SERIAL_PREFIX = '0';
    private static final int C8_SERIAL_PREFIX = '1';
    @Override
    public boolean getBreathalyzerBatteryVoltage() {
        // The voltage arrives later as a 0x88 notification decoded in handleNotification; the
        // return value only says whether the write was queued.
        return sendCommand(C6Messages.requestBatteryVoltage);
    }

    @Override
    public boolean getFirmwareVersion() {
        // The reply reaches onGattCharacteristicRead, which passes the bytes on as a string.
        return readCharacteristic(C6Services.deviceInformationService, C6Characteristics.firmwareVersion);
    }

    @Override
    public boolean getBreathalyzerSerialNumber() {
        Log.d(LOG_TAG, "Requesting getSerialNumber");
        // The reply reaches onGattCharacteristicRead, which reports the serial in hex and in text
        // and also picks the device type from it.
        return readCharacteristic(C6Services.deviceInformationService, C6Characteristics.serialNumber);
    }

    @Override
    public boolean getUseCount() {
        // Answered by a 0x85 notification, whose use count handleNotification decodes.
        return sendCommand(C6Messages.requestUseCount);
    }

    @Override
    public boolean setLedOneIntensity(int id) {
        return false;
    }

    @Override
    public boolean getBreathalyzerProtectionBit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getBreathalyzerCalibrationResults() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean setLedTwoIntensity(int id) {
        return false;
    }

    public boolean requireSupport() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean readUnitsFromDevice() {
        // requestUseCount is queued before requestUnits, so the device receives them in that order.
        getUseCount();
        return sendCommand(C6Messages.requestUnits);
    }

    @Override
    public boolean getBreathalyzerTransmitPower() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean resetBACTimeout() {
        return false;
    }


    @Override
    public boolean pulseLedOne(boolean on) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean turnOnLedTwo(boolean on) {
        return false;
    }

    @Override
    public boolean turnOnLedOne(boolean on) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean pulseLedTwo(boolean on) {
        return false;
    }

    @Override
    public boolean startCountdown() {
        Log.d(LOG_TAG, "startcountdown: about to send bytes");
        // The countdown, start and blow stages that follow arrive as 0x80 notification opcodes
        // 0x01, 0x02 and 0x03.
        return sendCommand(new byte[]{C6Messages.startCode});
    }

    @Override
    public void onConnected() { }

    @Override
    public void resetDevice() { }

    @Override
    public boolean writeUnitsToDevice(BACtrackUnit unit)  {
        // Maps the unit to its device code, and a unit that matches no branch, or null, is sent as
        // 0. For example, BACtrackUnit_mgL gives 1 and the frame {6, 9, 1}.
        int unitInt = 0;
        if (unit == BACtrackUnit.BACtrackUnit_bac) {
            unitInt = 0;
        } else if (unit == BACtrackUnit.BACtrackUnit_mgL) {
            unitInt = 1;
        } else if (unit == BACtrackUnit.BACtrackUnit_permille) {
            unitInt = 4;
        } else if (unit == BACtrackUnit.BACtrackUnit_permilleByMass) {
            unitInt = 11;
        } else if (unit == BACtrackUnit.BACtrackUnit_mg) {
            unitInt = 12;
        }
        byte mUnit = (byte) unitInt;

        return sendCommand(new byte[]{6, 9, mUnit});
    }

    private boolean isConnectedToGatt() {
        throw new UnsupportedOperationException();
    }

    /**
     * The descriptor, service and characteristic returned by these three getters name the same
     * vendor characteristic that sendCommand writes and onGattCharacteristicChanged decodes.
     */
    @Override
    public UUID getDescriptorUuid() {
        return C6Descriptors.clientCharacteristicConfiguration;
    }

    @Override
    public UUID getServiceUuid() {
        return C6Services.vendorService;
    }

    @Override
    public UUID getCharacteristicUuid() {
        return C6Characteristics.customCharacteristic;
    }

    @Override
    public void commandCancelled(Command command) {

    }

    @Override
    public void commandComplete(Command command) {

    }

    @Override
    public void commandFailed(Command command) {

    }

    @Override
    public void commandTimedOut(Command command) {

    }

    @Override
    public void onGattCharacteristicRead(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic, int status) {
        UUID characteristicUuid = characteristic.getUuid();
        byte[] valueRead = characteristic.getValue();

        // A read with no value stops here, so no callback fires for it.
        if (valueRead == null) {
            Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUuid));
            return;
        }

        // Each known characteristic gets its own callback; the serial number is handled a second
        // time below to pick the device type.
        if (characteristicUuid.equals(C6Characteristics.firmwareVersion)) {
            String fwVersion = new String(valueRead);

            Log.d(LOG_TAG, String.format("Firmware version read: %s", fwVersion));
            callbacks.BACtrackFirmwareVersion(fwVersion);
        }
        else if(characteristicUuid.equals(C6Characteristics.serialNumber)) {
            String serialNumberHex = HexUtil.toHex(valueRead);

            Log.d(LOG_TAG, String.format("Serial Hex read: %s", serialNumberHex));
            callbacks.BACtrackSerial(serialNumberHex);
        }
        else if(characteristicUuid.equals(C6Characteristics.transmitPower)) {
            // Maps the first byte to a power figure: 0x00 gives -23 and 0x02 gives 0, and any byte
            // not listed leaves 0.
            int power = 0;
            if(valueRead[0]==0x00) power = -23;
            else if(valueRead[0]==0x01) power = -6;
            else if(valueRead[0]==0x02) power=0;
            else if(valueRead[0]==0x03) power=4;

            Log.d(LOG_TAG, String.format("Transmit power read: %s", (byte)power));
            callbacks.BACtrackTransmitPower((byte)power);
        }
        else if(characteristicUuid.equals(C6Characteristics.calibration)) {
            Log.d(LOG_TAG, String.format("Calibration results read: %s", HexUtil.toSpacedHex(valueRead)));
            callbacks.BACtrackCalibrationResults(valueRead);
        }
        else if(characteristicUuid.equals(C6Characteristics.protection)) {
            Log.d(LOG_TAG, String.format("Protection bytes read: %s", HexUtil.toSpacedHex(valueRead)));
            callbacks.BACtrackProtectionBit(valueRead);
        }

        // The first byte of the serial decides the device type: '0' reports a C6 and '1' a C8.
        // Each of these is followed by a second BACtrackSerial call with the bytes as text, after
        // the hex call above. Any other first byte returns without a connected callback.
        if (characteristicUuid.equals(C6Characteristics.serialNumber)) {
            // if we have a serial number, check the first byte
            String serialNumber;
            switch (valueRead[0]) {
                case C6_SERIAL_PREFIX:
                    Log.d(LOG_TAG, "C6");
                    callbacks.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_C6);
                    serialNumber = new String(valueRead);
                    Log.d(LOG_TAG, String.format("Serial number read: %s", serialNumber));
                    break;
                case C8_SERIAL_PREFIX:
                    callbacks.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_C8);
                    serialNumber = new String(valueRead);
                    Log.d(LOG_TAG, String.format("Serial number read: %s", serialNumber));
                    break;
                default:
                    return;
            }
            callbacks.BACtrackSerial(serialNumber);
        } else {
            Log.d(LOG_TAG,
                    String.format("Characteristic read: %s is %s", characteristicUuid,
                            HexUtil.toSpacedHex(valueRead)));
        }

    }


    /**
     * Handle an incoming notification from the BLE device.
     *
     * @param valueRead the notification to handle
     */
    public void handleNotification(byte[] valueRead) {

        // Frames of type 0x80 carry an opcode in byte 1 and a value in byte 2. Error opcodes go
        // through handleError, which also stops a running blow timer.
        if(valueRead[0] == (byte) 0x80) {
            int opcode = valueRead[1];
            int code = valueRead[2];
            int data;
            // opcodes not listed here are ignored
            switch (opcode) {

                case 0x07:
                    handleError(Errors.ERROR_TIME_OUT);
                    break;
                case 0x08:
                    handleError(Errors.ERROR_BLOW_ERROR);
                    break;
                case 0x09:
                    handleError(Errors.ERROR_UNKNOWN_ERROR);
                    break;
                case 0x0A:
                    handleError(Errors.ERROR_LOW_BATTERY);
                    break;
                case 0x0B:
                case 0x0C:
                    handleError(Errors.ERROR_OUT_OF_TEMPERATURE);
                    break;
                case 0x0E:
                    handleError(Errors.ERROR_NOT_CALIBRATED);
                    break;
                case 0x0F:
                    handleError(Errors.ERROR_MAX_BAC_EXCEEDED_ERROR);
                    break;
                // Countdown tick; byte 2 is passed through as the tick value.
                case 0x01:
                    callbacks.BACtrackCountdown(((byte)code));
                    break;
                // The start frame clears any abort left over from an earlier error, so the next
                // blow timer is not cancelled on its first tick.
                case 0x02:
                    blowAborted = false;
                    callbacks.BACtrackStart();
                    break;
                case 0x03:

                    // Allow only one blow timer to run at a time
                    if(!blowing) {
                        blowing = true;

                        Timer timer = new Timer("blowTimer");
                        // Fires every 100 ms, starting at once, and reports the remaining blow as
                        // a fraction that falls from 1 to 0 over 4000 ms; at 1000 ms elapsed it
                        // sends 1 - 1000/4000 = 0.75. Past 4000 ms it cancels itself, clears
                        // blowing, and sends 0 followed by the analyzing callback.
                        timer.scheduleAtFixedRate(new TimerTask() {
                            final  long startTime = System.currentTimeMillis();
                            @Override
                            public void run() {
                                long delay = System.currentTimeMillis() - startTime;
                                // An abort seen on a tick stops the timer with no further blow
                                // callbacks and resets both flags, so the next blow frame can
                                // start a new timer.
                                if (!blowAborted) {
                                    if (delay < 4000)
                                        callbacks.BACtrackBlow(1-((float) delay / 4000.0f));
                                    else {

                                        timer.cancel();
                                        blowing = false;
                                        callbacks.BACtrackBlow(0.0f);
                                        callbacks.BACtrackAnalyzing();

                                    }
                                } else {
                                    blowAborted = false;
                                    blowing = false;
                                    timer.cancel();


                                }

                            }
                        }, 0, 100);
                    }

                    break;
                case 0x06:

                    // The result is big-endian in bytes 3 and 4, in thousandths: 0x01, 0x2C gives
                    // 256 + 44 = 300, reported as 0.300. Masking with 0xFF keeps bytes above 0x7F
                    // from turning negative.
                    data = valueRead[3] & 0x000000FF;
                    data = 256*data;
                    data += (valueRead[4] & 0x000000FF);
                    float result = (float)data / 1000.0f;

                    callbacks.BACtrackResults(result);
                    break;

            }
        }
        else if(valueRead[0] == (byte) 0x85){
            int data = 0;
            // Byte 2 holds 0x09 for a units reply; otherwise it is the low byte of the use count.
            int opcode = valueRead[2] & 0x000000FF;
            if(opcode == 0x09){
                data = valueRead[3] & 0x000000FF;
                // The unit byte is used as an index into BACtrackUnit.values(), so it depends on
                // the enum's declaration order. These are not the codes that writeUnitsToDevice sends.
                BACtrackUnit units = BACtrackUnit.values()[data];
                callbacks.BACtrackUnits(units);
            }
            else {
                // The use count is little-endian in bytes 2 and 3: 0x2C, 0x01 gives 44 + 256 =
                // 300.
                data = opcode;
                data += 256*(valueRead[3] & 0x000000FF);
                callbacks.BACtrackUseCount(data);
            }
        }
        else if(valueRead[0] == (byte) 0x88){
            // The voltage is little-endian in bytes 1 and 2, in millivolts: 0x68, 0x10 gives 104 +
            // 4096 = 4200, which is 4.2 V.
            int data = valueRead[1] & 0x000000FF;
            data += 256*(valueRead[2] & 0x000000FF);
            float volts = (float)data / 1000.0f;
            Log.d(LOG_TAG, "volts " + Float.toString(volts));
            // The hysteresis level is updated first, and then the percentage goes to
            // sendSkynCommand; for example, 3.6 V gives (0.6 / 1.2) / 0.01 = 50.
            refreshBatteryLevel(volts);
            // scale the 3.0 V to 4.2 V range to a percentage
            callbacks.sendSkynCommand((byte) ((volts - 3.0f) / (4.2f - 3.0f) / 0.01f));

        }

    }


    /**
     * Uses the same band logic as refreshBatteryLevel, which is the one that handleNotification
     * calls.
     */
    public void updateBatteryLevel(float voltage) {
        int batteryLevel = 0;

        boolean levelSet = false;
        if (this.batteryLevel < 0) {
            if (voltage < LEVEL_THRESHOLD_1) {
                batteryLevel = 0;
            } else if (voltage < LEVEL_THRESHOLD_2) {
                batteryLevel = 1;
            } else if (voltage < LEVEL_THRESHOLD_3) {
                batteryLevel = 2;
            } else if (voltage < LEVEL_THRESHOLD_4) {
                batteryLevel = 3;
            }
            else {
                batteryLevel = 4;
            }
            levelSet = true;
        } else if(voltage <= LEVEL_THRESHOLD_1 && lastVoltage <= LEVEL_THRESHOLD_1){
            batteryLevel = 0;
            levelSet = true;
        }
        else if (voltage > LEVEL_THRESHOLD_1 && voltage <= LEVEL_THRESHOLD_2
                && lastVoltage > LEVEL_THRESHOLD_1 && lastVoltage <= LEVEL_THRESHOLD_2) {
            batteryLevel = 1;
            levelSet = true;
        }
        else if (voltage > LEVEL_THRESHOLD_2 && voltage <= LEVEL_THRESHOLD_3
                && lastVoltage > LEVEL_THRESHOLD_2 && lastVoltage <= LEVEL_THRESHOLD_3) {
            batteryLevel = 2;
            levelSet = true;
        }
        else if (voltage > LEVEL_THRESHOLD_3 && voltage <= LEVEL_THRESHOLD_4
                && lastVoltage > LEVEL_THRESHOLD_3 && lastVoltage <= LEVEL_THRESHOLD_4) {
            batteryLevel = 3;
            levelSet = true;
        }
        else if (voltage > LEVEL_THRESHOLD_4 && lastVoltage > LEVEL_THRESHOLD_4) {
            batteryLevel = 4;
            levelSet = true;
        }

        if(levelSet) {
            this.batteryLevel = batteryLevel;
        }

        lastVoltage = voltage;

        callbacks.BACtrackBatteryLevel(this.batteryLevel);
    }

    /**
     * Turns a voltage into a level from 0 to 4 with hysteresis. With no level yet (negative, as
     * the constructor leaves it), the voltage maps straight to a band, so 3.75 V gives 1. After
     * that, the level changes only when this voltage and the previous one fall in the same band,
     * so a single stray reading cannot move it. For example, at level 2 with a last reading of 3.9
     * V, a reading of 3.75 V keeps 2, and a following 3.76 V sets 1.
     */
    public void refreshBatteryLevel(float voltage) {
        int batteryLevel = 0;

        boolean levelSet = false;
        if (this.batteryLevel < 0) {
            if (voltage < LEVEL_THRESHOLD_1) {
                batteryLevel = 0;
            } else if (voltage < LEVEL_THRESHOLD_2) {
                batteryLevel = 1;
            } else if (voltage < LEVEL_THRESHOLD_3) {
                batteryLevel = 2;
            } else if (voltage < LEVEL_THRESHOLD_4) {
                batteryLevel = 3;
            }
            else {
                batteryLevel = 4;
            }
            levelSet = true;
        } else if(voltage <= LEVEL_THRESHOLD_1 && lastVoltage <= LEVEL_THRESHOLD_1){
            batteryLevel = 0;
            levelSet = true;
        }
        else if (voltage > LEVEL_THRESHOLD_1 && voltage <= LEVEL_THRESHOLD_2
                && lastVoltage > LEVEL_THRESHOLD_1 && lastVoltage <= LEVEL_THRESHOLD_2) {
            batteryLevel = 1;
            levelSet = true;
        }
        else if (voltage > LEVEL_THRESHOLD_2 && voltage <= LEVEL_THRESHOLD_3
                && lastVoltage > LEVEL_THRESHOLD_2 && lastVoltage <= LEVEL_THRESHOLD_3) {
            batteryLevel = 2;
            levelSet = true;
        }
        else if (voltage > LEVEL_THRESHOLD_3 && voltage <= LEVEL_THRESHOLD_4
                && lastVoltage > LEVEL_THRESHOLD_3 && lastVoltage <= LEVEL_THRESHOLD_4) {
            batteryLevel = 3;
            levelSet = true;
        }
        else if (voltage > LEVEL_THRESHOLD_4 && lastVoltage > LEVEL_THRESHOLD_4) {
            batteryLevel = 4;
            levelSet = true;
        }

        if(levelSet) {
            this.batteryLevel = batteryLevel;
        }

        // lastVoltage moves on every call, even when the level stays, so the next reading is
        // compared with this one.
        lastVoltage = voltage;

        // The callback fires on every reading with the current level, whether it changed or not.
        callbacks.BACtrackBatteryLevel(this.batteryLevel);
    }

    /**
     * Sets the abort flag so a running blow timer stops at its next tick; if no timer is running,
     * the flag stays set until the next start frame clears it.
     */
    private void handleError(Byte error) {
        blowAborted = true;
        callbacks.BACtrackError(error);
    }

    /**
     * Send a command to the BLE device.
     *
     * @param valueToWrite array of bytes being written to the BLE device
     * @return true if command request was successfully enqueued
     */
    private boolean sendCommand(byte[] valueToWrite) {
        // Every device command shares the vendor service and custom characteristic, and replies
        // come back as notifications on it, not through this return value.
        return writeCharacteristic(valueToWrite, C6Services.vendorService,
                C6Characteristics.customCharacteristic);
    }

    /**
     * Read the requested bluetooth characteristic from the device.
     *
     * @param serviceUUID        service UUID
     * @param characteristicUUID characteristic UUID
     * @return true if the command request was successfully enqueued
     */
    private boolean readCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        // Failing any of these checks only logs and returns false, and nothing is queued.
        if (!connected) {
            Log.e(LOG_TAG, "Cannot request characteristic read: mBreathalyzerIsConnected is false");
        } else if (!servicesDiscovered) {
            Log.e(LOG_TAG, "Cannot request characteristic read: mServicesDiscovered is false");
        } else {
            BluetoothGattService service = gatt.getService(serviceUUID);
            if (service == null) {
                Log.e(LOG_TAG, "Cannot request characteristic read: service is null");
            } else {
                BluetoothGattCharacteristic characteristic =
                        service.getCharacteristic(characteristicUUID);
                if (characteristic == null) {
                    Log.e(LOG_TAG, "Cannot request characteristic read: characteristic is null");
                } else {
                    ReadCharacteristicCommand readCommand =
                            new ReadCharacteristicCommand(this.listener, gatt, characteristic);
                    commandQueue.enqueue(readCommand);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Write to the requested bluetooth characteristic on the device.
     *
     * @param bytesToWrite       array of bytes being written to the BLE device
     * @param serviceUUID        service UUID to use
     * @param characteristicUUID characteristic UUID to use
     * @return true if command request was successfully enqueued
     */
    private boolean writeCharacteristic(byte[] bytesToWrite, UUID serviceUUID,
                                        UUID characteristicUUID) {
        Log.d(LOG_TAG, "sending bytes");
        // Unlike readCharacteristic, this makes no connected or servicesDiscovered check; a
        // missing service or characteristic logs and returns false.
        BluetoothGattService service = gatt.getService(serviceUUID);
        BluetoothGattCharacteristic characteristic =
                (service != null) ? service.getCharacteristic(characteristicUUID) : null;
        if (characteristic == null) {
            Log.e(LOG_TAG, String.format("Characteristic (UUID: %s) is null",
                    characteristicUUID));
        } else {
            // The value is set on the characteristic object before queuing, and the same bytes
            // also go into the command.
            boolean result = characteristic.setValue(bytesToWrite);
            if (!result) {
                Log.e(LOG_TAG,
                        String.format("Could not set local value of characteristic (UUID: %s)",
                                characteristicUUID));
            } else {
                Log.d(LOG_TAG, String.format("Sending bytes %s to characteristic (UUID: %s)",
                        HexUtil.toSpacedHex(bytesToWrite), characteristicUUID));
                // The default write type asks the remote device to acknowledge the write.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                WriteCharacteristicCommand writeCommand =
                        new WriteCharacteristicCommand(this.listener, gatt, characteristic,
                                bytesToWrite);
                commandQueue.enqueue(writeCommand);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onGattCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
    }

    @Override
    public void onGattCharacteristicChanged(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic) {

        UUID characteristicUuid = characteristic.getUuid();
        byte[] valueRead = characteristic.getValue();

        // Null values are logged and dropped before any decoding.
        if (valueRead == null) {
            Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUuid));
            return;
        }

        // Only notifications from the vendor characteristic are decoded; any other characteristic
        // is just logged.
        if (characteristicUuid.equals(C6Characteristics.customCharacteristic)) {
            handleNotification(valueRead);
        }else{
            Log.d(LOG_TAG,
                    String.format("Unrecognized Characteristic read: %s is %s", characteristicUuid,
                            HexUtil.toSpacedHex(valueRead)));
        }

    }

    @Override
    public void onGattDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(LOG_TAG, "Service discovery completed successfully");
        // Queues the serial number read before servicesDiscovered is set. The connected callback
        // follows from that read's result in onGattCharacteristicRead.
        BluetoothGattService service = this.gatt.getService(C6Services.deviceInformationService);
        // This uses this.gatt, the handle from the constructor, not the gatt argument. Without the
        // device information service no serial read is queued, so no connected callback follows,
        // yet servicesDiscovered still becomes true.
        if (service != null) {
            BluetoothGattCharacteristic characteristic =
                    service.getCharacteristic(C6Characteristics.serialNumber);
            ReadCharacteristicCommand readCommand =
                    new ReadCharacteristicCommand(this.listener, this.gatt, characteristic);
            commandQueue.enqueue(readCommand);
        }
        servicesDiscovered = true;
    }



    /**
     * Takes a gatt handle that already exists and marks the link connected at once; reads still
     * wait for onGattServicesDiscovered.
     */
    public BACtrackC6C8Api(Context context, CommandQueue commandQueue, Command.CommandListener listener,
               BluetoothGatt gatt, BreathalyzerCallbacks callbacks) {

        this.commandQueue = commandQueue;
        this.listener = listener;
        this.callbacks = callbacks;
        this.gatt = gatt;
        connected = true;

        Log.d(LOG_TAG, "BACtrackAPI created successfully.");

        lastVoltage = -1;
        // A level of -1 means no voltage has been seen yet, so the first reading maps directly to
        // a level.
        batteryLevel = -1;

        blowing = false;
    }
}
