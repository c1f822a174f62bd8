/*
 * Handles GATT callbacks for a Skyn device. Characteristic reads and writes go through the shared
 * CommandQueue. Every value that arrives on serial RX is both staged in a 256-byte raw buffer for
 * the listener and decoded by handlePacket according to its first byte. Calibration packets
 * replace mCalibration, which sensor records need for conversion. Record packets are cut into
 * 8-byte timing, sensor and event records that build up mRecords, with live samples grouped into
 * chunks stamped by the latest timing record. Once the count of parsed records and samples reaches
 * the total from a 0x93 packet, finishSync corrects the timestamps and hands the result to the
 * listener.
 */
package MiveVia.Skyn;

import MiveVia.API.BreathalyzerCallbacks;
import MiveVia.API.GattCallbacks;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ReadCharacteristicCommand;
import MiveVia.Commands.WriteCharacteristicCommand;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Skyn.Constants.SkynCharacteristicUuids;
import MiveVia.Skyn.Constants.SkynGattUuids;
import MiveVia.Skyn.SkynRecords.EventRecord;
import MiveVia.Skyn.SkynRecords.SamplePoint;
import MiveVia.Skyn.SkynRecords.SkynRecord;
import MiveVia.Skyn.SkynRecords.TimingRecord;
import MiveVia.Utilities.HexUtil;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class SkynApi implements GattCallbacks {
    
    public static final String DEVICE_NAME = "Skyn";
    
    private static final String LOG_TAG = "BACtrackAPI_Skyn";
    /**
     * Each 0x85 packet replaces this with a new object rather than editing it in place. Sensor
     * records are converted with whatever it holds when they are parsed, and are dropped while its
     * high and low points are equal.
     */
    protected SkynRecords.CalibrationResults mCalibration = new SkynRecords.CalibrationResults();
    /**
     * Ordered list of timing records, event records 11 and 12, and closed sensor chunks.
     * fixTimestamps depends on this order, and finishSync delivers the list and then swaps in a
     * new one.
     */
    protected ArrayList<SkynRecord> mRecords = new ArrayList<>();
    static final int BUFFER_SIZE = 256;
    /**
     * Count of valid bytes at the start of mBuffer. Only this prefix is ever sent; the rest stays
     * 0xFF.
     */
    int mBufferLength;
    private byte[] mBuffer = new byte[BUFFER_SIZE];
    private final Context mContext;
    private final CommandQueue mCommandQueue;
    protected final BreathalyzerCallbacks mListener;
    private final Command.CommandListener mCommandListener;
    private BluetoothGatt mGatt;
    /**
     * Counts parsed records other than sensor records since fetchRecords. Added to mSampleCount,
     * it measures progress toward mSyncStartTime.
     */
    private int mRecordIndex;
    /**
     * Set once service discovery succeeds. requestCharacteristicRead refuses to queue anything
     * until then, and nothing here clears the flag again.
     */
    private boolean mServicesDiscovered;

    /**
     * Counts every parsed 8-byte record, sensor records included, and is reset by fetchRecords.
     */
    private long mRecordCount;
    /**
     * Holds the 32-bit total from the latest 0x93 packet. A 0x94 packet ends the sync once
     * mRecordIndex plus mSampleCount reaches it, and fetchRecords refuses to run while it is 0.
     */
    private long mSyncStartTime;
    /**
     * Counts live sensor samples since fetchRecords; samples skipped because the calibration
     * points are equal are not counted.
     */
    private int mSampleCount;
    private long mSampleTotal;
    /**
     * When true, timing records no longer move the chunk reference, and sensor samples are neither
     * counted nor collected, though they still reach the listener.
     */
    private boolean mHistorical;
    /**
     * Holds the samples of the chunk being built; closeSensorChunk moves them into a SensorRecord.
     */
    protected ArrayList<SamplePoint> mPendingSamples = new ArrayList<>();
    /**
     * Server time and uptime of the last live timing record. They are stamped onto the next chunk
     * that closeSensorChunk creates.
     */
    private long mSyncTimestamp;
    private int mSyncOffset;

    /**
     * Raw version string read from the firmware characteristic. Its part before the first dot
     * selects the conversion formulas.
     */
    private String mFirmwareVersion;
    /**
     * Set by startMeasurement. The next 0x80 status packet stops the session once and clears it.
     */
    private boolean mAwaitingCountdown;


    /**
     * Stores the collaborators and fills the raw buffer with 0xFF; nothing is read from or written
     * to the device here.
     */
    public SkynApi(Context context, CommandQueue commandQueue, Command.CommandListener commandListener, BluetoothGatt gatt, BreathalyzerCallbacks listener) {

        mContext = context;
        mCommandQueue = commandQueue;
        mListener = listener;
        mCommandListener = commandListener;
        mGatt = gatt;
        Log.d(LOG_TAG, "BACtrackAPI created successfully.");
        mRecordIndex = 0;
        resetBuffer();
    }

    /**
     * Stages raw RX bytes for mListener.writeSkynData in chunks of at most BUFFER_SIZE. Example:
     * with 250 bytes held, a 10-byte value forces a flush of the 250 and is then copied in; a
     * 300-byte value flushes what is held and is then sent on its own.
     */
    private void appendToBuffer(byte[] value) {
        if (mBufferLength + value.length > BUFFER_SIZE) {
            flushBuffer();
        }
        // After any flush the length is 0, so this is true only for a single value longer than the
        // whole buffer.
        if (value.length + mBufferLength > mBuffer.length) {
            // Value is too big to buffer. Write directly.
            flushBuffer();
            mListener.writeSkynData(value);
        } else {
            // Add value to buffer.
            System.arraycopy(value, 0, mBuffer, mBufferLength, value.length);
            mBufferLength += value.length;
        }
    }

    /**
     * Sends a copy of the filled prefix only. With nothing held it does nothing, so repeated calls
     * are harmless.
     */
    private void flushBuffer() {
        if (mBufferLength > 0) {
            byte[] fullBuffer = new byte[mBufferLength];
            System.arraycopy(mBuffer, 0, fullBuffer, 0, mBufferLength);
            mListener.writeSkynData(fullBuffer);
            resetBuffer();
        }
    }

    private void resetBuffer() {
        mBufferLength = 0;
        Arrays.fill(mBuffer, (byte)0xFF);
    }

    @Override
    public boolean getBreathalyzerCalibrationResults() {
        Log.e(LOG_TAG, "getBreathalyzerCalibrationResults currently not used for Skyn");
        return false;
    }

    /**
     * Clears any pending countdown and queues the firmware and battery reads, which are refused if
     * service discovery has not finished. The listener is told of the connection whatever the
     * reads returned.
     */
    @Override
    public void onConnected() {

        mAwaitingCountdown = false;
        getFirmwareVersion();
        getBreathalyzerBatteryVoltage();
        mListener.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_SKYN);
    }

    @Override
    public void resetDevice() {
        mAwaitingCountdown = false;
        // Pushes any raw bytes still held out to the listener.
        flushBuffer();
    }

    @Override
    public boolean getBreathalyzerSerialNumber() {
        return requestCharacteristicRead(SkynCharacteristicUuids.DEVICE_INFO_SERVICE_UUID, SkynGattUuids.SERIAL_NUMBER_UUID);
    }

    /**
     * Serial RX is the characteristic whose values onCharacteristicValue buffers and decodes.
     */
    @Override
    public UUID getCharacteristicUuid() {
        return SkynGattUuids.SERIAL_RX_UUID;
    }

    @Override
    public UUID getDescriptorUuid() {
        return MiveVia.Skyn.Constants.DescriptorUuids.CLIENT_CONFIG_DESCRIPTOR_UUID;
    }

    @Override
    public boolean getFirmwareVersion() {
        return  requestCharacteristicRead(SkynCharacteristicUuids.DEVICE_INFO_SERVICE_UUID, SkynGattUuids.FIRMWARE_VERSION_UUID);
    }

    @Override
    public boolean getBreathalyzerBatteryVoltage() {
        return requestCharacteristicRead(SkynCharacteristicUuids.BATTERY_SERVICE_UUID, SkynGattUuids.BATTERY_LEVEL_UUID);
    }

    /**
     * Dispatches a read or notified value by characteristic UUID. Values with no matching UUID,
     * and a battery value shorter than one byte, are ignored.
     */
    public void onCharacteristicValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID characteristicUuid = characteristic.getUuid();
        byte[] valueRead = characteristic.getValue();
        if (valueRead == null) {
            Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUuid));
            return;
        }
        if (characteristicUuid.equals(SkynGattUuids.SERIAL_RX_UUID)) {
            // The raw bytes are staged before decoding, so the listener's raw stream also carries
            // packets that handlePacket ignores.
            appendToBuffer(valueRead);
            handlePacket(valueRead);

        } else if (characteristicUuid.equals(SkynGattUuids.SERIAL_TX_UUID)) {
            Log.d(LOG_TAG, "Serial TX Written");
        } else if (characteristicUuid.equals(SkynGattUuids.SERIAL_NUMBER_UUID)) {
            String value = new String(valueRead, StandardCharsets.UTF_8);
            Log.d(LOG_TAG, String.format("Serial Hex Written: %s", value));
            mListener.BACtrackSerial(value);

        } else if (characteristicUuid.equals(SkynGattUuids.FIRMWARE_VERSION_UUID)) {
            String version = new String(valueRead);
            Log.d(LOG_TAG, String.format("Firmware version read: %s", version));
            mListener.BACtrackFirmwareVersion(version);
            // Stored after the listener call; later sensor records derive the major version from
            // this string.
            mFirmwareVersion = version;

        } else if (characteristicUuid.equals(SkynGattUuids.HARDWARE_VERSION_UUID)) {
            Log.d(LOG_TAG, "Hardware Version Read");

        } else if (characteristicUuid.equals(SkynGattUuids.BATTERY_LEVEL_UUID) && hasLength(valueRead, 1)) {
            Log.d(LOG_TAG, "Battery charge read " + valueRead[0] + " +%%");
            // The first byte is passed as a signed Java byte, so values above 127 arrive negative.
            mListener.setSkynMode(valueRead[0]);

        }
    }
    @Override
    public void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications and completed reads share one handler, so a read of serial RX is decoded
        // like a notification.
        onCharacteristicValue(gatt, characteristic);
    }

    @Override
    public void onGattCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(LOG_TAG, "Characteristic Write Error: " + status);
        }
    }

    @Override
    public void onGattCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        onCharacteristicValue(gatt, characteristic);
    }

    @Override
    public void onGattDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(LOG_TAG, "Descriptor Write Error: " + status);
        }
    }

    @Override
    public void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(LOG_TAG, "Characteristic Write Error: " + status);
        } else {
            Log.d(LOG_TAG, "Service discovery completed successfully");
            // Nothing here sets this back to false, so it stays true for the life of the object.
            mServicesDiscovered = true;
        }
    }

    /**
     * Scans linearly from start for an event record with the given code. It returns records.size()
     * when none is found, so callers must check the index before calling get. Example: on [timing,
     * event 11, chunk], code 11 from 0 gives 1 and code 12 gives 3.
     */
    int indexOfRecord(ArrayList<SkynRecord> records, int start, int event) {
        int i= start;
        while (i < records.size()) {
            SkynRecord r = records.get(i);
            if (r instanceof EventRecord && ((EventRecord)r).event == event) {
                return i;
            }
            i += 1;
        }
        return i;
    }

    /**
     * Byte 0 is the packet type. Records follow in 8-byte slots from index 1; the first byte of
     * each slot is the record type, and offsets 2 to 7 carry little-endian fields. A trailing
     * partial slot is ignored. Example: a 20-byte payload yields slots at 1 and 9, since 17 + 8
     * exceeds 20.
     */
    public void parseRecords(byte[] payload) {

        int index = 1; // Skip packet type byte
        while (index + 8 <= payload.length) {
            byte rtype = payload[index];

            mRecordCount += 1;


            if (rtype == 0) { // TIMING RECORD
                // Offsets 2 to 5 give the server time and offsets 6 to 7 the uptime.
                long serverTime = (payload[index+2] & 0xff)
                                + ((payload[index+3] & 0xff) << 8)
                                + ((payload[index+4] & 0xff) << 16)
                                + ((payload[index+5] & 0xff) << 24);
                int uptime = (payload[index+6] & 0xff)
                           + ((payload[index+7] & 0xff) << 8);
                mRecords.add(new TimingRecord(serverTime, uptime));
                // A live timing record closes the current chunk and becomes the time reference for
                // the samples that follow.
                if (!mHistorical) {
                    startSync(serverTime, uptime);
                }
                // Every timing record is reported, historical or not.
                mListener.sendSkynPacket(serverTime, uptime);

            } else if (rtype == 1) { // SENSOR RECORD
                // Three unsigned 16-bit fields: the alcohol reading at offsets 2-3, temperature at
                // 4-5 and motion at 6-7.
                int tac = (payload[index+2] & 0xff)
                        + ((payload[index+3] & 0xff) << 8);
                int temp = (payload[index+4] & 0xff)
                        + ((payload[index+5] & 0xff) << 8);
                int motion = (payload[index+6] & 0xff)
                        + ((payload[index+7] & 0xff) << 8);
                // Until the firmware version is read, the oldest conversions apply.
                int versionMajor = mFirmwareVersion == null ? 0 : Integer.parseInt(mFirmwareVersion.split("\\.")[0]);
                // The major version is the text before the first dot, so "4.1.2" gives 4. A first
                // part that is not an integer makes Integer.parseInt throw NumberFormatException,
                // which nothing here catches. From version 4 the alcohol reading is signed 16-bit:
                // 0xFFFE, read as 65534, becomes -2.
                if (versionMajor >= 4 && (tac & 0x8000) > 0) {
                    tac -= 65536;
                }
                // Equal points would make toBreathAlcohol divide by zero, so the sample is
                // skipped. index is advanced here because continue bypasses the step at the end of
                // the loop.
                if (mCalibration.highPoint == mCalibration.lowPoint) {
                    Log.d(LOG_TAG, "WARNING: Highpoint and low point are equal; both are: " + Integer.toString(mCalibration.highPoint));
                    index += 8;
                    continue;
                }
                SamplePoint samplePoint = new SamplePoint(SkynConversions.toBreathAlcohol(tac, mCalibration), SkynConversions.scaleSensorValue(motion, versionMajor), SkynConversions.toTemperatureCelsius(temp, versionMajor));
                if (!mHistorical) {
                    mSampleCount += 1;
                    mSampleTotal += 1;
                    mPendingSamples.add(samplePoint);
                }
                // Every converted sample reaches the listener, whether or not it is collected for
                // a chunk.
                mListener.handleSkynError(samplePoint);

            } else if (rtype == 2) { // EVENT RECORD
                // Event code at offset 6, sample count at offset 7, and a 32-bit time at offsets 2
                // to 5.
                byte event = (byte)(payload[index+6]);
                byte samples = (byte)(payload[index+7]);
                int time = (payload[index+2]&0xff)
                          + ((payload[index+3]&0xff) << 8)
                          + ((payload[index+4]&0xff) << 16)
                          + ((payload[index+5]&0xff) << 24);
                EventRecord r = new EventRecord(event, samples, time);
                // Only codes 11 and 12 are stored, and the current chunk is closed first so that
                // chunk boundaries fall at these events; fixTimestamps pairs exactly these codes.
                if (event == 0xB || event == 0xC) {
                    closeSensorChunk();
                    mRecords.add(r);
                }
                // Code 12 and codes 6 to 10 are not reported, so 11 is reported and 8 is not.
                if (event != 0xC && (event < 6 || event > 10)) {
                    mListener.handleSkynStatus(r);
                }
            }

            // Sensor records are not counted in the record index.
            if (rtype != 1) {
                mRecordIndex += 1;
            }
            index += 8;
        }
    }


    private boolean hasLength(byte[] bytes, int length) {
        if (bytes.length < length) {
            Log.e(LOG_TAG, String.format("Packet too short: expected at least %d bytes, got %d", length, bytes.length));
            return false;
        }
        return true;
    }

    /**
     * Dispatches on the first byte. Each known type needs a minimum length and is skipped, after
     * hasLength logs, when the packet is shorter; unknown types are skipped as well.
     */
    public void handlePacket(byte[] bytes) {

        if (!hasLength(bytes, 1)) {
            return;
        }

        // The status fields are read, but the only action is ending a countdown armed by
        // startMeasurement, which calls stopSkynSession once.
        if (bytes[0] == (byte)0x80 && hasLength(bytes, 5)) {   //DEVICE STATUS
            byte power = bytes[1];
            byte additionalBytes = bytes[2];
            byte deviceMode = bytes[3];
            byte hardWareVersionBytes = bytes[4];

            if (mAwaitingCountdown) {
                mListener.stopSkynSession();
                mAwaitingCountdown = false;
            }
        } else if (bytes[0] == (byte)0x82 && hasLength(bytes, 3)) { //CALIBRATION STATUS
            // The 16-bit reading becomes one byte: 3600 gives 3.6, then 0.6, then about 0.5, then
            // about 50. Values above 127 wrap on the cast, so about 583 becomes 71, and readings
            // below 3000 give negative values.
            int concentration = (bytes[1] & 0xff) + ((bytes[2] & 0xff) * 256);
            float concentrationH = concentration / 1000.0f;
            concentrationH -= 3;
            concentrationH /= 1.1999998f;
            concentrationH /= 0.01f;
            byte concentrationHigh = (byte)concentrationH;
            mListener.sendSkynCommand(concentrationHigh);
        } else if (bytes[0] == (byte)0x85 && hasLength(bytes, 14)) { //RECORD STATUS / CALIBRATION
            // Fields: source at offset 1, version at 2-3, calibration point at 4-5, concentration
            // as a little-endian IEEE float at 6-9, and timestamp at 10-13.
            int source = (int)(bytes[1] & 0xff);
            int version = (bytes[2] & 0xff) + ((bytes[3] & 0xff) << 8);
            int lowOrHigh = (bytes[4] & 0xff) + ((bytes[5] & 0xff) << 8);
            float concentration = Float.intBitsToFloat((bytes[6] & 0xff) + ((bytes[7] & 0xff) << 8) + ((bytes[8] & 0xff) << 16) + ((bytes[9] & 0xff) << 24));
            long timestamp = (bytes[10] & 0xff) + ((bytes[11] & 0xff) << 8) + ((bytes[12] & 0xff) << 16) + ((bytes[13] & 0xff) << 24);

            // Each packet carries one point, so the other point is kept from the last one.
            SkynRecords.CalibrationResults results = new SkynRecords.CalibrationResults(mCalibration);
            mCalibration = results;
            results.version = version;
            results.timestamp = timestamp;
            // Source 1 sets the high point; any other value sets the low point.
            if (source == 1) {
                results.highPoint = lowOrHigh;
                results.concentrationHigh = concentration;
            } else {
                results.lowPoint = lowOrHigh;
                results.concentrationLow = concentration;
            }

        } else if (bytes[0] == (byte)0x97) {                   //ALL STORED RECORDS
            // No length check beyond one byte is needed, because parseRecords reads nothing from a
            // payload shorter than 9 bytes.
            parseRecords(bytes);
            requestRecordCount();

        } else if (bytes[0] == (byte)0x93 && hasLength(bytes, 5)) { //TOTAL RECORD COUNT
            // This 32-bit total becomes the target that 0x94 packets are counted against.
            mSyncStartTime = (bytes[1] & 0xff) + ((bytes[2] & 0xff ) << 8) + ((bytes[3] & 0xff) << 16) + ((bytes[4] & 0xff) << 24);
            mListener.setSkynDeadline(mSyncStartTime);

        } else if (bytes[0] == (byte)0x94) {                   //STORED RECORD
            parseRecords(bytes);
            // Example: with a target of 100, 40 non-sensor records and 60 live samples give 100,
            // so this packet ends the sync.
            int timestamp = mRecordIndex + mSampleCount;
            mListener.setSkynTimestamp(timestamp);
            if (timestamp >= mSyncStartTime) {
                finishSync();
            }

        } else if (bytes[0] == (byte)0x8B && hasLength(bytes, 3)) { //DEVICE RESET
            byte deviceResetStatus = bytes[1];
            byte nicotineModeActive = bytes[2];
        }
}


    /**
     * This stub and the others down to writeUnitsToDevice only log and return false; nothing is
     * sent to the device.
     */
    @Override
    public boolean turnOnLedOne(boolean enabled) throws UnsupportedOperationException {
        Log.e(LOG_TAG, "turnOnLedOne currently not used for Skyn");
        return false;
    }

    @Override
    public boolean turnOnLedTwo(boolean enabled) {
        Log.e(LOG_TAG, "turnOnLedTwo currently not used for Skyn");
        return false;
    }

    @Override
    public boolean pulseLedOne(boolean enabled) throws UnsupportedOperationException {
        Log.e(LOG_TAG, "pulseLedOne currently not used for Skyn");
        return false;
    }

    @Override
    public boolean pulseLedTwo(boolean enabled) {
        Log.e(LOG_TAG, "pulseLedTwo currently not used for Skyn");
        return false;
    }

    @Override
    public boolean readUnitsFromDevice() {
        Log.e(LOG_TAG, "readUnitsFromDevice currently not used for Skyn");
        return false;
    }

    @Override
    public boolean getBreathalyzerTransmitPower() {
        Log.e(LOG_TAG, "getBreathalyzerTransmitPower currently not used for Skyn");
        return false;
    }

    @Override
    public boolean resetBACTimeout() {
        Log.e(LOG_TAG, "resetBACTimeout currently not used for Skyn");
        return false;
    }

    @Override
    public boolean getUseCount() {
        Log.e(LOG_TAG, "getUseCount currently not used for Skyn");
        return false;
    }

    @Override
    public boolean setLedOneIntensity(int target) {
        Log.e(LOG_TAG, "setLedOneIntensity currently not used for Skyn");
        return false;
    }

    @Override
    public boolean startCountdown() {
        Log.e(LOG_TAG, "startCountdown currently not used for Skyn");
        return false;
    }

    @Override
    public boolean setLedTwoIntensity(int feature) {
        Log.e(LOG_TAG, "setLedTwoIntensity currently not used for Skyn");
        return false;
    }

    @Override
    public boolean getBreathalyzerProtectionBit() {
        Log.e(LOG_TAG, "getBreathalyzerProtectionBit currently not used for Skyn");
        return false;
    }

    @Override
    public boolean writeUnitsToDevice(BACtrackUnit unitToSet) {
        Log.e(LOG_TAG, "writeUnitsToDevice currently not used for Skyn");
        return false;
    }


    /**
     * Looks up the service and characteristic, sets the local value with the default write type,
     * and queues the write. A true result only means the write was queued. Unlike reads, this does
     * not check mServicesDiscovered.
     */
    private boolean writeCharacteristic(byte[] value, UUID serviceUuid, UUID characteristicUuid) {

        BluetoothGattService service = mGatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(characteristicUuid) : null;
        String errorMessage;
        if (characteristic == null) {
            errorMessage = String.format("Characteristic (UUID: %s) is null", characteristicUuid);
        } else if (!characteristic.setValue(value)) {
            errorMessage = String.format("Could not set local value of characteristic (UUID: %s)", characteristicUuid);
        } else {
            Log.d(LOG_TAG, String.format("Sending bytes %s to characteristic (UUID: %s)", HexUtil.toSpacedHex(value), characteristicUuid));
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            WriteCharacteristicCommand writeCommand = new WriteCharacteristicCommand(mCommandListener, mGatt, characteristic, value);
            mCommandQueue.enqueue(writeCommand);
            return true;
        }
        Log.e(LOG_TAG, errorMessage);
        return false;
    }

    /**
     * Refuses until discovery has finished, or when the service or characteristic is missing. A
     * true result only means a read was queued; its value later reaches onCharacteristicValue
     * through onGattCharacteristicRead.
     */
    private boolean requestCharacteristicRead(UUID serviceUuid, UUID characteristicUuid) {

        String errorMessage;

        if (!mServicesDiscovered) {
            errorMessage = "Cannot request characteristic read: mServicesDiscovered is false";
        } else {

            BluetoothGattService service = mGatt.getService(serviceUuid);
            if (service == null) {
                errorMessage = String.format("Cannot request characteristic read: service %s is null", serviceUuid);
            } else {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic == null) {
                    errorMessage = "Cannot request characteristic read: characteristic is null";
                } else {
                    ReadCharacteristicCommand readCommand = new ReadCharacteristicCommand(mCommandListener, mGatt, characteristic);
                    mCommandQueue.enqueue(readCommand);
                    return true;
                }
            }
        }
        Log.e(LOG_TAG, errorMessage);
        return false;
    }

    /**
     * Builds a two-byte command: 0x05, then the low 8 bits of eventNumber. So 1 sends 05 01, and
     * 300 sends 05 2C.
     */
    public void sendCommandByte(int eventNumber) {

        byte[] command = new byte[2];

        command[0] = 0x05;
        command[1] = (byte)eventNumber;

        writeCommand(command);
    }

    /**
     * Every command goes to serial TX in the serial service.
     */
    private boolean writeCommand(byte[] input) {
        return writeCharacteristic(input, SkynCharacteristicUuids.SERIAL_SERVICE_UUID,  SkynGattUuids.SERIAL_TX_UUID);
    }

    @Override
    public UUID getServiceUuid() {
        return SkynCharacteristicUuids.SERIAL_SERVICE_UUID;
    }

    /**
     * The pending chunk is closed first so that its samples keep the old reference; later samples
     * use the new server time and uptime.
     */
    public void startSync(long serverTime, int localTime) {
        closeSensorChunk();
        mSyncTimestamp = serverTime;
        mSyncOffset = localTime;
    }

    public void sendTimeSync() {
        long timeInSeconds = System.currentTimeMillis() / 1000;
        byte[] data = new byte[0];

        writeCommand(data);
    }

    public void requestRecordCount() {
        byte[] data = new byte[0];
        writeCommand(data);
    }

    public void requestRecords() {

        long recCount = mSyncStartTime - mSampleCount;

        byte[] data = new byte[0];

        writeCommand(data);

    }

    public void requestDeviceStatus() {
        byte[] data = new byte[0];
        writeCommand(data);
    }

    public void requestStatus() {
        byte[] data = new byte[0];
        writeCommand(data);
    }

    public void sendSyncRequest() {
        byte[] data = new byte[0];
        writeCommand(data);
    }

    public void sendPing(boolean sleepLock) {
        byte[] data = new byte[0];
        writeCommand(data);
    }

    /**
     * The flag is set before the status request is queued, so the reply finds it already armed.
     */
    public void startMeasurement() {
        mAwaitingCountdown = true;
        requestDeviceStatus();
    }

    /**
     * Starts a new fetch from zeroed counters and an empty record list. It needs a nonzero target
     * from an earlier 0x93 packet; otherwise the listener gets a null sample through
     * handleSkynError.
     */
    public void fetchRecords() {
        mSampleCount = 0;
        mRecordIndex = 0;
        mRecordCount = 0;
        mSampleTotal = 0;
        mRecords.clear();

        if (mSyncStartTime != 0) {
            requestRecords();
        } else {
            Log.e(LOG_TAG, "Skyn fetchRecords: No records to fetch. Did you call startSync first?");
            mListener.handleSkynError((SamplePoint)null);
        }
    }

    /**
     * Wraps the pending samples with the current uptime offset and server time, and does nothing
     * when no samples are pending. A fresh list replaces the old one, so the list given to the
     * SensorRecord is not touched again here.
     */
    public void closeSensorChunk() {
        if (!mPendingSamples.isEmpty()) {
            mRecords.add(new SkynRecords.SensorRecord(mPendingSamples, mSyncOffset, mSyncTimestamp));
            mPendingSamples = new ArrayList<>();
        }
    }

    /**
     * For each event-11 record, finds the next event-12 record, which must be followed directly by
     * a timing record. The gap between that timing record's timestamp and the event-12 record's
     * timestamp is added to every sensor chunk between them. Chunks before the first event-11
     * record are never shifted. After each pair, i jumps to the timing record, and the outer i++
     * moves past it.
     */
    public void fixTimestamps() {
        int idAccelIdx = 0;

        try {
            for (int i = 0; i < mRecords.size(); i++) {
                idAccelIdx = i;
                // Find the next event record of type 11.
                idAccelIdx = indexOfRecord(mRecords, idAccelIdx, 11);
                // No further event-11 record remains, so the pass ends.
                if (idAccelIdx >= mRecords.size()) {
                    break;
                }
                i = idAccelIdx;

                // Find the following event record of type 12.
                idAccelIdx = indexOfRecord(mRecords, idAccelIdx, 12);

                // The timing record right after it gives the reference time.
                EventRecord termAccelReference = (EventRecord) (mRecords.get(idAccelIdx));
                // If no event-12 record was found, idAccelIdx equals the list size and the gets
                // throw. A record after it that is not a timing record throws ClassCastException.
                // Either way the catch logs and returns, leaving mRecords unfiltered, with any
                // shifts already applied kept.
                TimingRecord termTimeReference = (TimingRecord) (mRecords.get(++idAccelIdx));
                long termOriginTime = termAccelReference.timestamp;
                long termReferenceTime = termTimeReference.timestamp;
                long timeDelta = termReferenceTime - termOriginTime;

                // Shift the timestamps of the sensor chunks in between.
                for(++i; i < idAccelIdx; i++) {
                    // Covers the records after the event-11 record up to, but not including, the
                    // timing record.
                    SkynRecord currentRecord = mRecords.get(i);
                    if (currentRecord instanceof SkynRecords.SensorRecord) {
                        ((SkynRecords.SensorRecord)currentRecord).timestamp += timeDelta;
                    }
                }
                // Continue looking for more records
                i = idAccelIdx;
            }
        } catch (Exception e) {


            Log.d(LOG_TAG, "Failed to fix timestamps at index=" + Integer.toString(idAccelIdx) + ": " + e.getLocalizedMessage() + "\nRecords:\n" + mRecords);
            return;
        }

        // Keep only the sensor chunks with a plausible timestamp.
        ArrayList<SkynRecord> sanitizedRecords = new ArrayList<>();
        // Runs only when the pass above finished. Timing and event records are discarded here,
        // leaving only sensor chunks whose timestamp is at or above the cutoff.
        for (SkynRecord record : mRecords) {
            if (record instanceof SkynRecords.SensorRecord) {
                SkynRecords.SensorRecord sensorRecord = (SkynRecords.SensorRecord)record;
                if (sensorRecord.timestamp < 946713600L) {  // Jan 1 2000 is an unreasonable timestamp
                    Log.d(LOG_TAG, "Kicked out unrecoverable sensor chunk: " + sensorRecord);
                } else {
                    sanitizedRecords.add(sensorRecord);
                }
            }
        }
        mRecords = sanitizedRecords;
    }

    /**
     * The order of steps matters: raw bytes are flushed, the last chunk is closed so its samples
     * are included, timestamps are corrected and filtered, and only then is the result delivered
     * and the list replaced.
     */
    public void finishSync() {
        flushBuffer();
        closeSensorChunk();
        fixTimestamps();
        mListener.setSkynEnabled(true);
        // Sends a new CalibrationResults built from mCalibration, the firmware string (null if it
        // was never read) and the filtered records.
        mListener.handleSkynRecord(new SkynRecords.CalibrationRecord(new SkynRecords.CalibrationResults(mCalibration), mFirmwareVersion, mRecords));
        clearRecords();
    }

    public void clearRecords() {
        // Replaces the list rather than clearing it, so the list passed in the last delivery is
        // left as it was.
        mRecords = new ArrayList<>();
    }


    /**
     * startSync(0, 0) closes any pending chunk and zeroes the time reference; the requests are
     * then queued in this order.
     */
    public void startSkynSync() {
        startSync(0, 0 );
        requestDeviceStatus();
        sendTimeSync();
        requestStatus();
        requestRecordCount();
        sendSyncRequest();
        sendCommandByte(0);
        sendCommandByte(1);
        sendPing(false);

    }

    /**
     * Queues an empty write, then a status request and a record-count request.
     */
    public void resetSession() {

        byte[] data = new byte[0];
        writeCommand(data);

        requestStatus();

        requestRecordCount();
    }
}
