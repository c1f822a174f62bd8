/*
 * Drives one breathalyzer over Bluetooth GATT. Commands are wrapped by MessageCodec.buildMessage
 * and queued as WriteCharacteristicCommand on the vendor command characteristic, and the firmware
 * read is queued as ReadCharacteristicCommand; results return through the GATT callbacks.
 * Notifications on the response characteristic collect in pendingBytes. extractMessage cuts them
 * into framed messages, and MessageCodec checks each one and dispatches it to the listener. Each
 * status byte becomes a voltage that updateBatteryLevel maps to a level from 0 to 4 with
 * hysteresis. Reads need onGattServicesDiscovered to have run first.
 */
package MiveVia.VIO;

import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ReadCharacteristicCommand;
import MiveVia.Commands.WriteCharacteristicCommand;
import MiveVia.API.BreathalyzerCallbacks;
import MiveVia.API.GattCallbacks;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Utilities.HexUtil;
import MiveVia.VIO.Constants.CharacteristicUuids;
import MiveVia.VIO.Constants.DescriptorUuids;
import MiveVia.VIO.Constants.ServiceUuids;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class VioDevice implements GattCallbacks {

    // Class variables
    private boolean breathalyzerConnected;
    /**
     * Holds the last status byte returned by dispatchMessage. It stays -1 until the first status
     * other than 0x0F arrives.
     */
    private byte lastStatus = -1;
    /**
     * Set to -1 by the constructor, meaning no voltage has been mapped yet. After the first
     * reading it ranges from 0 to 4.
     */
    private int batteryLevel;
    /**
     * Previous voltage, compared with the new one so that a level only changes when two successive
     * readings agree.
     */
    private float lastVoltage;
    private boolean servicesDiscovered;

    private final Context context;
    public static final String BAC_TRACK_PREFIX = "bacTrack";

    private static final String LOG_TAG = "BACtrackAPI_VIO";

    /**
     * Band edges for updateBatteryLevel: 3.7, 3.8, 4.0 and 5.9 V split the levels 0, 1, 2, 3 and
     * 4.
     */
    private static final float BATTERY_LOW_VOLTAGE = 3.7F;
    private static final float BATTERY_MID_VOLTAGE = 3.8F;
    private static final float BATTERY_MID_HIGH_VOLTAGE = 4.0F;
    private static final float BATTERY_HIGH_VOLTAGE = 5.9F;

    private BluetoothGatt gatt;
    /**
     * Receive buffer that persists across notifications, so a message split over several packets
     * is reassembled. Only extractMessage adds to it or trims it.
     */
    private List<Byte> pendingBytes = new LinkedList<>();

    private final Command.CommandListener commandCallbacks;
    private final CommandQueue commandQueue;
    private final BreathalyzerCallbacks listener;

    /**
     * This and the following feature requests are unsupported here. Each logs a warning and
     * returns false, meaning no command was queued.
     */
    @Override
    public boolean resetBACTimeout() {
        Log.w(LOG_TAG, "Calling unsupported function: resetBACTimeout()");
        return false;
    }

    @Override
    public boolean setLedTwoIntensity(int feature) {
        Log.w(LOG_TAG, "Calling unsupported function: setLedTwoIntensity()");
        return false;
    }

    @Override
    public boolean setLedOneIntensity(int feature) {
        Log.w(LOG_TAG, "Calling unsupported function: setLedOneIntensity()");
        return false;
    }

    @Override
    public boolean pulseLedOne(boolean enabled) {
        Log.w(LOG_TAG, "Calling unsupported function: pulseLedOne()");
        return false;
    }

    @Override
    public boolean turnOnLedOne(boolean enabled) {
        Log.w(LOG_TAG, "Calling unsupported function: turnOnLedOne()");
        return false;
    }

    @Override
    public boolean turnOnLedTwo(boolean enabled) {
        Log.w(LOG_TAG, "Calling unsupported function: turnOnLedTwo()");
        return false;
    }

    @Override
    public boolean pulseLedTwo(boolean enabled) {
        Log.w(LOG_TAG, "Calling unsupported function: pulseLedTwo()");
        return false;
    }

    @Override
    public boolean getBreathalyzerTransmitPower() {
        Log.w(LOG_TAG, "Calling unsupported function: getBreathalyzerTransmitPower()");
        return false;
    }

    @Override
    public boolean getBreathalyzerCalibrationResults() {
        Log.w(LOG_TAG, "Calling unsupported function: getBreathalyzerCalibrationResults()");
        return false;
    }

    @Override
    public boolean getBreathalyzerProtectionBit() {
        Log.w(LOG_TAG, "Calling unsupported function: getBreathalyzerProtectionBit()");
        return false;
    }

    @Override
    public boolean getBreathalyzerSerialNumber() {
        Log.w(LOG_TAG, "Calling unsupported function: getBreathlyzerSerialNumber()");
        return false;
    }

    /**
     * Returns false without logging, unlike the unsupported methods above.
     */
    @Override
    public boolean readUnitsFromDevice() {
        return false;
    }

    /**
     * On the first reading the voltage maps straight to a band: below 3.7 V gives 0, below 3.8
     * gives 1, below 4.0 gives 2, below 5.9 gives 3, and anything else gives 4, so exactly 3.8
     * gives 2. Later readings drop to 0 at once at or below 3.7 V. Otherwise the level moves to a
     * band only when both this and the previous voltage lie in it, and is kept if not. For
     * example, with a last reading of 3.75 and a new one of 3.85 the level stays, then a following
     * 3.9 sets 2. The listener is told on every call.
     */
    public void updateBatteryLevel(float voltage) {
        // No previous voltage reading; set battery status
        if (this.batteryLevel < 0) {
            if (!(voltage < BATTERY_LOW_VOLTAGE)) {
                if (voltage < BATTERY_MID_VOLTAGE) {
                    this.batteryLevel = 1;
                } else if (voltage < BATTERY_MID_HIGH_VOLTAGE) {
                    this.batteryLevel = 2;
                } else if (voltage < BATTERY_HIGH_VOLTAGE) {
                    this.batteryLevel = 3;
                } else {
                    this.batteryLevel = 4;
                }
            } else {
                this.batteryLevel = 0;
            }
        } else if (voltage <= BATTERY_LOW_VOLTAGE) {
            this.batteryLevel = 0;
        } else if (voltage > BATTERY_LOW_VOLTAGE && this.lastVoltage > BATTERY_LOW_VOLTAGE && voltage <= BATTERY_MID_VOLTAGE && this.lastVoltage <= BATTERY_MID_VOLTAGE) {
            this.batteryLevel = 1;
        } else if (voltage > BATTERY_MID_VOLTAGE && this.lastVoltage > BATTERY_MID_VOLTAGE && voltage <= BATTERY_MID_HIGH_VOLTAGE && this.lastVoltage <= BATTERY_MID_HIGH_VOLTAGE) {
            this.batteryLevel = 2;
        } else if (voltage > BATTERY_MID_HIGH_VOLTAGE && this.lastVoltage > BATTERY_MID_HIGH_VOLTAGE && voltage <= BATTERY_HIGH_VOLTAGE && this.lastVoltage <= BATTERY_HIGH_VOLTAGE) {
            this.batteryLevel = 3;
        } else if (voltage > BATTERY_HIGH_VOLTAGE && this.lastVoltage > BATTERY_HIGH_VOLTAGE) {
            this.batteryLevel = 4;
        }

        // Save voltage reading and notify listener of battery level
        lastVoltage = voltage;
        this.listener.BACtrackBatteryLevel(this.batteryLevel);
    }

    /**
     * Sends a framed empty payload. Any reply arrives through onGattCharacteristicChanged.
     */
    @Override
    public boolean getUseCount() {
        return this.sendCommand(new byte[]{});
    }

    /**
     * Queues a read. The text arrives later in onGattCharacteristicRead and goes to the listener's
     * firmware version callback. Returns false when the device is not connected, services are not
     * yet discovered, or the service or characteristic is missing.
     */
    @Override
    public boolean getFirmwareVersion() {
        return this.requestCharacteristicRead(ServiceUuids.deviceInfoServiceUuid, CharacteristicUuids.firmwareRevisionUuid);
    }

    @Override
    public void onConnected() {
        this.listener.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_VIO);
    }

    /**
     * Marks the device connected from the start and leaves servicesDiscovered false. batteryLevel
     * is seeded with -1 so the first voltage takes updateBatteryLevel's direct-mapping branch.
     */
    public VioDevice(Context context, CommandQueue commandQueue, Command.CommandListener commandCallbacks, BluetoothGatt gatt, BreathalyzerCallbacks listener) {
        this.breathalyzerConnected = true;
        this.context = context;
        this.commandQueue = commandQueue;
        this.commandCallbacks = commandCallbacks;
        this.listener = listener;
        this.gatt = gatt;
        Log.d(LOG_TAG, "BACtrackAPI_VIO created successfully.");
        this.lastVoltage = -1.0F;
        this.batteryLevel = -1;
    }

    /**
     * Hands buildMessage the same empty payload as getUseCount and sendEmptyCommand.
     */
    @Override
    public boolean startCountdown() {
        return this.sendCommand(new byte[]{});
    }

    /**
     * Makes no device request. It passes the cached lastStatus to the listener's sendSkynCommand
     * and always returns true.
     */
    @Override
    public boolean getBreathalyzerBatteryVoltage() {
        listener.sendSkynCommand(lastStatus);
        return true;
    }

    @Override
    public boolean writeUnitsToDevice(BACtrackUnit unit) {
        // No-op for VIO
        return false;
    }

    @Override
    public void resetDevice() {
    }

    public boolean sendEmptyCommand() {
        return this.sendCommand(new byte[0]);
    }

    /**
     * Frames the payload and writes it to the vendor command characteristic. True means the write
     * was queued, not that the device received it.
     */
    private boolean sendCommand(byte[] exchangeCommand) {
        byte[] msgCommand = MessageCodec.buildMessage(exchangeCommand);
        return this.writeCharacteristic(msgCommand, ServiceUuids.vendorServiceUuid, CharacteristicUuids.commandWriteUuid);
    }

    /**
     *  Handles incoming data from VIO Unit.
     */

    @Override
    public void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic readChar) {
        // Only notifications from the response characteristic are parsed. Any other characteristic
        // is ignored once the null check passes.
        UUID characteristicUuid = readChar.getUuid();
        byte[] valueRead = readChar.getValue();

        // Check read value
        if (valueRead == null) {
            Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUuid));
            return;
        }

        // Process characteristic based on UUID
        if (characteristicUuid.equals(CharacteristicUuids.responseNotifyUuid)) {
            // A message may arrive in several packets; keep extracting until the buffer has no complete message
            byte[] msgBytes = this.extractMessage(valueRead);
            // The first extractMessage call appends the new packet, and later calls pass an empty
            // array to rescan what is left. All complete frames in one packet are therefore
            // handled, and the loop ends when no complete frame remains.
            while (msgBytes.length > 0) {
                if (MessageCodec.isValidMessage(msgBytes)) {
                    Log.d(LOG_TAG, String.format("Received valid serial message: %s", HexUtil.toSpacedHex(msgBytes)));
                    byte statusCode = MessageCodec.dispatchMessage(msgBytes, this.listener);
                    // A status of 0x0F is skipped. Any other status is stored and turned into a
                    // voltage of 3.0 + (status & 0xFF) * 0.01 * about 1.2. The mask reads the byte
                    // as 0-255: 0x50 (80) gives 3.0 + 0.96 = 3.96 V, and (byte) 0xC8 (200) gives
                    // 5.4 V.
                    if (statusCode != 0x0000000F) {
                        this.lastStatus = statusCode;
                        this.updateBatteryLevel(3.0F + (float) ((0x000000FF & statusCode) * 0.01F) * 1.1999998F);
                    }
                } else {
                    Log.d(LOG_TAG, String.format("Garbage serial message found (data): %s", HexUtil.toSpacedHex(msgBytes)));
                }
                msgBytes = this.extractMessage(new byte[0]);
            }
        }
    }

    /**
     * Extracts the next complete message from the buffered bytes.
     *
     * @param valueRead                 - Byte array of incoming characteristic value
     * @return                          - A valid byte array message, or an empty array if no valid message found
     */

    private byte[] extractMessage(byte[] valueRead) {
        byte[] msgBytes;
        boolean hasMessage = false;
        byte msgLength = 0x00;

        // Add incoming broadcast to buffer
        // The buffer should keep data from last broadcast
        for (byte b : valueRead) {
            pendingBytes.add(b);
        }

        pendingBytes.listIterator();
        // This list is being used to store actual message
        List<Byte> msgList = new LinkedList<>();
        // startIndex ends at the length byte just after the first 0x10 0x02 pair. The scan bound
        // pendingBytes.size()-2 ensures that byte is in the buffer.
        int startIndex = 0;

        // Check for valid message beginning in the buffer
        for (int i = 0; i < (pendingBytes.size()-2); i++) {
            // Message always starts with {0x10, 0x02}
            if (pendingBytes.get(i) == 0x10 && pendingBytes.get(i+1) == 0x02) {
                startIndex = i+2; // ignore 0x100x02 and move startIndex towards length field
                hasMessage = true;
                break;
            }
        }

        if (hasMessage) {
            // The 3rd byte of response contains the length field
            msgLength = pendingBytes.get(startIndex);
            msgList.add(msgLength);
            int nextIndex = startIndex + 1; // move past length-field

            // Get bytes from buffer until end of message
            int endIndex = startIndex + (byte) (msgLength + 4);
            // A frame is 0x10 0x02, a length byte L, then L+3 more bytes whose last two must be
            // 0x10 0x17. For example, 10 02 03 A B C D 10 17 gives startIndex 2 and endIndex 2 + 7
            // = 9, which fits the 9-byte buffer. Indices 2 to 8 are collected and the trailer is
            // stripped, returning 03 A B C D. If the frame is not yet complete, hasMessage is
            // cleared and the trimming loop below decides what stays buffered for the next packet.
            if (endIndex <= pendingBytes.size()) {

                for (; nextIndex < endIndex; nextIndex++) {
                    msgList.add(pendingBytes.get(nextIndex));
                }

                // Message must end with {0x10, 0x17}
                byte byteCheckSum1 = 0x00;
                byte byteCheckSum2 = 0x00;

                byte[] bytesToCheck = new byte[msgList.size()];
                int index=0;

                for (byte b : msgList) {
                    bytesToCheck[index++] = b;
                }

                // bytesToCheck always holds at least the length byte, so reading its last element
                // is in range. The guard covers a one-byte list, which has no second-to-last byte.
                if (bytesToCheck.length >= 2)
                {
                    byteCheckSum1 = bytesToCheck[bytesToCheck.length - 2];
                }

                byteCheckSum2 = bytesToCheck[bytesToCheck.length - 1];

                // On a matching trailer the two end bytes are dropped from the returned message.
                // On a mismatch the header and everything before it are removed, so the next scan
                // starts past this false start.
                if ((byteCheckSum1 == 0x10) && (byteCheckSum2 == 0x17)) {
                    msgList.subList(msgList.size() - 2, msgList.size()).clear();
                } else {
                    pendingBytes.subList(0, startIndex).clear();
                    hasMessage = false;
                }
            } else {
                hasMessage = false;
            }
            // After a complete frame this points just past the trailer. Clearing up to it below
            // removes the frame along with any bytes before it.
            startIndex = nextIndex;
        }

        // Handle case where a valid message could not be found
        if (!hasMessage) {
            // Clear any garbage bytes
            msgList.clear();
            // Delete all bytes prior to the first valid message
            do {
                // Each pass uses the first 0x10 and the first 0x02 in the buffer. For example, 05
                // 10 07 02 has 0x10 at index 1 and 0x02 at index 3, so all four bytes are dropped
                // and the loop ends on an empty buffer.
                int bufferIndex = pendingBytes.indexOf((byte) 0x10);

                int startByteIndex = pendingBytes.indexOf((byte) 0x02);

                // If -1 was returned, there was no valid message found in the entire buffer and we can clear.
                if (bufferIndex < 0) {
                    pendingBytes.clear();
                    break;
                }
                // Stop once a potential message start remains, or only one byte is left
                if (startByteIndex == bufferIndex + 1 || pendingBytes.size() == 1) {
                    break;
                }
                // Drop everything up to the later of the two markers
                if (startByteIndex != bufferIndex + 1) {
                    int largestIndex = Math.max(bufferIndex, startByteIndex);
                    pendingBytes.subList(0, largestIndex + 1).clear();
                }

            } while (pendingBytes.size() > 0);
        } else {
            // Remove the extracted message from the buffer
            pendingBytes.subList(0, startIndex).clear();
        }

        // This array is to return the original msg to the caller.
        msgBytes = new byte[msgList.size()];
        int index2 =0;
        for (byte b : msgList) {
            msgBytes[index2++] = b;
        }

        // Empty when no complete frame was found, which ends the loop in
        // onGattCharacteristicChanged. Otherwise it holds the length byte and the message bytes,
        // without header or trailer.
        return msgBytes;
    }

    @Override
    public void onGattCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic writeChar, int status) {
        // Currently no action for successfully written characteristic
    }

    @Override
    public void onGattDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor writeDesc, int status) {
        // Currently no action for successfully written descriptor
    }

    @Override
    public void onGattCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic changedChar, int status) {
        UUID characteristicUuid = changedChar.getUuid();
        byte[] valueRead = changedChar.getValue();

        // Check read value
        if (valueRead == null) {
            Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUuid));
            return;
        }

        // Process characteristic based on UUID
        if (characteristicUuid.equals(CharacteristicUuids.firmwareRevisionUuid)) {
            // new String(byte[]) decodes with the platform default charset. Other characteristics
            // are only logged.
            String firmwareVersion = new String(valueRead);
            Log.d(LOG_TAG, String.format("Firmware version read: %s", firmwareVersion));
            listener.BACtrackFirmwareVersion(firmwareVersion);
        } else {
            Log.d(LOG_TAG, String.format("Characteristic read: %s is %s", characteristicUuid, HexUtil.toSpacedHex(valueRead)));
        }
    }

    /**
     * This and the next two accessors report the vendor service, the response characteristic whose
     * notifications onGattCharacteristicChanged parses, and the descriptor UUID paired with them.
     */
    @Override
    public UUID getCharacteristicUuid() {
        return CharacteristicUuids.responseNotifyUuid;
    }

    @Override
    public UUID getServiceUuid() {
        return ServiceUuids.vendorServiceUuid;
    }

    @Override
    public UUID getDescriptorUuid() {
        return DescriptorUuids.clientConfigDescriptorUuid;
    }

    /**
     * The checks run in order, so gatt.getService is only reached once the device is connected and
     * services are discovered. The first failing check's message is logged. True means the read
     * was queued on commandQueue, not that it completed.
     */
    private boolean requestCharacteristicRead(UUID serviceUuid, UUID characteristicUuid) {
        Log.d(LOG_TAG, "requestCharacteristicRead??");

        // Get appropriate characteristic based on service/characteristic UUIDs
        String errorMessage = null;
        if (!breathalyzerConnected) {
            errorMessage = "Cannot request characteristic read: mBreathalyzerIsConnected is false";
        } else if (!servicesDiscovered) {
            errorMessage = "Cannot request characteristic read: mServicesDiscovered is false";
        } else {
            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service == null) {
                errorMessage = "Cannot request characteristic read: service is null";
            } else {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic != null) {
                    ReadCharacteristicCommand readRequest = new ReadCharacteristicCommand(this.commandCallbacks, this.gatt, characteristic);
                    commandQueue.enqueue(readRequest);
                    return true;
                } else {
                    errorMessage = "Cannot request characteristic read: characteristic is null";
                }
            }
        }

        if (errorMessage != null) {
            Log.e(LOG_TAG, errorMessage);
        }

        return false;
    }

    /**
     * Unlike requestCharacteristicRead, this does not check breathalyzerConnected or
     * servicesDiscovered. A missing service or characteristic logs an error and returns false.
     * setValue stores the bytes locally first, and only if that succeeds is a write command queued
     * with the same bytes.
     */
    private boolean writeCharacteristic(byte[] bytesToWrite, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic ch = (service == null) ? null : service.getCharacteristic(characteristicUuid);
        if (ch == null) {
            Log.e(LOG_TAG, String.format("Characteristic (UUID: %s) is null", characteristicUuid));
            return false;
        } else if (ch.setValue(bytesToWrite)) {
            Log.d(LOG_TAG, String.format("Sending bytes %s to characteristic (UUID: %s)", HexUtil.toSpacedHex(bytesToWrite), characteristicUuid));
            WriteCharacteristicCommand writeRequest = new WriteCharacteristicCommand(this.commandCallbacks, gatt, ch, bytesToWrite);
            commandQueue.enqueue(writeRequest);
            return true;
        } else {
            Log.e(LOG_TAG, String.format("Could not set local value of characteristic (UUID: %s)", characteristicUuid));
            return false;
        }
    }

    /**
     * Sets servicesDiscovered, which requestCharacteristicRead needs before it will queue any
     * read.
     */
    @Override
    public void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(LOG_TAG, "Service discovery completed successfully");
        this.servicesDiscovered = true;
    }

}
