/*
 * Drives one breathalyzer over an Android BluetoothGatt link and relays its values to
 * BreathalyzerCallbacks. Public request methods become read or write commands on the shared
 * CommandQueue, and the answers come back through the onGatt callbacks, which pick a decoder by
 * characteristic UUID. Reads need both the connected flag and the servicesDiscovered flag, so
 * onGattServicesDiscovered must run before any getter can queue a read; writes only need the
 * service and characteristic to exist. Packets read from the serial-receive characteristic go to a
 * MessageParser, which also keeps the use count that getUseCount reports. Voltage reads feed
 * updateBatteryLevel, which keeps the previous reading to smooth the reported level.
 */
package MiveVia.Mobile;

import MiveVia.API.BreathalyzerCallbacks;
import MiveVia.API.GattCallbacks;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ReadCharacteristicCommand;
import MiveVia.Commands.WriteCharacteristicCommand;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Constants.ControlBytes;
import MiveVia.Mobile.Constants.CharacteristicUuids;
import MiveVia.Mobile.Constants.DescriptorUuids;
import MiveVia.Mobile.Constants.MobileCommands;
import MiveVia.Mobile.Constants.ServiceUuids;
import MiveVia.Utilities.HexUtil;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class BreathalyzerMobileV1 implements GattCallbacks {

	public static final String DEVICE_NAME = "SmartBreathalyzer";

	private static final String LOG_TAG = "BACtrackAPI_Mobile";
	
	private final Context context;
	/**
	 * Every read and write below is enqueued here rather than issued on the link directly, so
	 * requests run in the order they were made.
	 */
	private final CommandQueue commandQueue;
	private final BreathalyzerCallbacks callback;
	/**
	 * Handed unchanged to each queued command.
	 */
	private final Command.CommandListener commandHandler;
	/**
	 * Used both to look up services and characteristics and as the link each queued command runs
	 * on.
	 */
	private BluetoothGatt gatt;

	/**
	 * Checked only by readCharacteristic; writeCharacteristic does not look at either flag.
	 */
	private boolean connected;
	private boolean servicesDiscovered;

	/**
	 * previousVoltage is the last voltage passed to updateBatteryLevel; batteryLevel stays -1
	 * until the first reading and is 0 to 4 after it.
	 */
	private float previousVoltage;
	private int batteryLevel;
	/**
	 * One parser for the life of this object, so the use count it caches carries over from packet
	 * to packet.
	 */
	private MessageParser messageParser = new MessageParser();
	
	/**
	 * Band edges in volts. The first reading uses strict "<", so exactly 3.7 V starts at level 1,
	 * while later readings use "<=", so 3.7 V counts as level 0.
	 */
	private static final float VOLTAGE_LEVEL_1 = 3.7f;
	private static final float VOLTAGE_LEVEL_2 = 3.8f;
	private static final float VOLTAGE_LEVEL_3 = 4.0f;
	private static final float VOLTAGE_LEVEL_4 = 5.9f;

	public BreathalyzerMobileV1(Context context, CommandQueue commandQueue, Command.CommandListener commandHandler, BluetoothGatt gatt, BreathalyzerCallbacks callback) {
		Log.w(LOG_TAG, "Warning: Breathalyzer V1 is deprecated");
		this.context = context;
		this.commandQueue = commandQueue;
		this.callback = callback;
		this.commandHandler = commandHandler;
		this.gatt = gatt;
		// The instance is built only once a link exists, so it starts connected; reads are still
		// refused until onGattServicesDiscovered marks services as discovered.
		this.connected = true;

		Log.d(LOG_TAG, "BACtrackAPI created successfully.");

		// batteryLevel of -1 forces the first-reading branch in updateBatteryLevel.
		previousVoltage = -1.0f;
		batteryLevel = -1;
	}

	/**
	 * Updates the battery level from a voltage reading. After the first reading, the level
	 * only changes when this and the previous reading fall into the same band.
	 */
	public void updateBatteryLevel(float voltage) {
		// On the first reading a single value sets the level directly: 3.75 V gives level 1.
		if (batteryLevel < 0) {
			// this is the first battery voltage reading: set the obvious battery level
			if (voltage < VOLTAGE_LEVEL_1)
				batteryLevel = 0;
			else if (voltage < VOLTAGE_LEVEL_2)
				batteryLevel = 1;
			else if (voltage < VOLTAGE_LEVEL_3)
				batteryLevel = 2;
			else if (voltage < VOLTAGE_LEVEL_4)
				batteryLevel = 3;
			else
				batteryLevel = 4;
		} else if (voltage <= VOLTAGE_LEVEL_1 && previousVoltage <= VOLTAGE_LEVEL_1)
			batteryLevel = 0;
		else if (voltage > VOLTAGE_LEVEL_1 && previousVoltage > VOLTAGE_LEVEL_1 && voltage <= VOLTAGE_LEVEL_2 && previousVoltage <= VOLTAGE_LEVEL_2)
			batteryLevel = 1;
		else if (voltage > VOLTAGE_LEVEL_2 && previousVoltage > VOLTAGE_LEVEL_2 && voltage <= VOLTAGE_LEVEL_3 && previousVoltage <= VOLTAGE_LEVEL_3)
			batteryLevel = 2;
		else if (voltage > VOLTAGE_LEVEL_3 && previousVoltage > VOLTAGE_LEVEL_3 && voltage <= VOLTAGE_LEVEL_4 && previousVoltage <= VOLTAGE_LEVEL_4)
			batteryLevel = 3;
		else if (voltage > VOLTAGE_LEVEL_4 && previousVoltage > VOLTAGE_LEVEL_4)
			batteryLevel = 4;

		// Stored after the comparison, so a change needs two readings in a row. Example: at level
		// 2 with previous 3.9 V, a 3.75 V reading leaves the level at 2; a second 3.75 V then sets
		// level 1.
		previousVoltage = voltage;

		// Fires on every reading, even when the level did not change.
		callback.BACtrackBatteryLevel(batteryLevel);
	}

	@Override
	public void onGattCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Chooses a decoder by characteristic UUID and passes each decoded value to the matching
		// callback.
		UUID characteristicUuid = characteristic.getUuid();
		byte[] valueRead = characteristic.getValue();

		// With no value there is nothing to decode, so the read is logged and dropped.
		if (valueRead == null) {
			Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUuid));
			return;
		}

		if (characteristicUuid.equals(CharacteristicUuids.firmwareVersionUuid)) {
			// Decoded with the platform default charset.
			String firmwareVersion = new String(valueRead);
			Log.d(LOG_TAG, String.format("Firmware version read: %s", firmwareVersion));
			callback.BACtrackFirmwareVersion(firmwareVersion);

		} else if (characteristicUuid.equals(CharacteristicUuids.serialNumberUuid)) {

			// The serial number is reported as hex of the raw bytes, not decoded as text.
			String serialHex = HexUtil.toHex(valueRead);

			Log.d(LOG_TAG, String.format("Serial Hex read: %s", serialHex));
			callback.BACtrackSerial(serialHex);

		} else if (characteristicUuid.equals(CharacteristicUuids.batteryLevelUuid)) {

			// Only the first byte is used, and it is read as unsigned below.
			byte b = valueRead[0];
			Log.d(LOG_TAG, String.format("Battery voltage read: %s", b));

			// Linear map from 3.0 V in steps of 0.012 V: 50 gives 3.6 V, 100 gives 4.2 V, 255
			// gives about 6.06 V.
			updateBatteryLevel(0.01f * (b & 0xFF) * (4.2f - 3.0f) + 3.0f);
			// The raw byte is also forwarded unchanged.
			callback.sendSkynCommand(b);

		} else if (characteristicUuid.equals(CharacteristicUuids.transmitPowerUuid)) {

			// Read values 0 to 3 map to fixed command bytes; any other value keeps 0x00, the same
			// result as a read of 2.
			byte commandByte = 0x00;

			if (valueRead[0] == (byte)0x00)
				commandByte = (byte)0xE9;
			else if (valueRead[0] == (byte)0x01)
				commandByte = (byte)0xFA;
			else if (valueRead[0] == (byte)0x02)
				commandByte = (byte)0x00;
			else if (valueRead[0] == (byte)0x03)
				commandByte = (byte)0x04;

			// A byte formats as signed decimal, so 0xE9 logs as -23.
			Log.d(LOG_TAG, String.format("Transmit power read: %s", commandByte));

			callback.BACtrackTransmitPower(commandByte);

		} else if (characteristicUuid.equals(CharacteristicUuids.calibrationUuid)) {
			Log.d(LOG_TAG, String.format("Calibration results read: %s", HexUtil.toSpacedHex(valueRead)));
			callback.BACtrackCalibrationResults(valueRead);
		} else if (characteristicUuid.equals(CharacteristicUuids.protectionUuid)) {
			Log.d(LOG_TAG, String.format("Protection bytes read: %s", HexUtil.toSpacedHex(valueRead)));
			callback.BACtrackProtectionBit(valueRead);
		} else if (characteristicUuid.equals(CharacteristicUuids.serialRxUuid)) {
			// Serial-receive values are framed packets; MessageParser decodes them and calls the
			// progress callbacks itself.
			messageParser.parsePacket(valueRead, callback, BACTrackDeviceType.BACTrackDeviceType_MOBILE);
		} else {
			Log.d(LOG_TAG, String.format("Unknown characteristic read: %s is %s", characteristicUuid, HexUtil.toSpacedHex(valueRead)));
		}

	}

	/**
	 * Returns true only when the read was queued; false means a check failed and nothing was sent.
	 * The value itself arrives later in onGattCharacteristicRead.
	 */
	private boolean readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {

		if (!this.connected) {
			Log.e(LOG_TAG, "Cannot request characteristic read: mBreathalyzerIsConnected is false");
			return false;
		}

		if (!servicesDiscovered) {
			Log.e(LOG_TAG, "Cannot request characteristic read: mServicesDiscovered is false");
			return false;
		}

		// Null when discovery did not find this service on the device.
		BluetoothGattService service = this.gatt.getService(serviceUuid);
		if (service == null) {
			Log.e(LOG_TAG, "Cannot request characteristic read: service is null");
			return false;
		}

		BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
		if (characteristic == null){
			Log.e(LOG_TAG, "Cannot request characteristic read: characteristic is null");
			return false;
		}

		this.commandQueue.enqueue(new ReadCharacteristicCommand(this.commandHandler, this.gatt, characteristic));
		return true;
	}

	/**
	 * Returns true once the write is queued; false when the characteristic cannot be found or its
	 * local value cannot be set.
	 */
	private boolean writeCharacteristic(byte[] valueToWrite, UUID serviceUuid, UUID characteristicUuid) {

		BluetoothGattService service = this.gatt.getService(serviceUuid);
		// A missing service ends up in the same null-characteristic failure below.
		BluetoothGattCharacteristic characteristic = (service == null) ? null : service.getCharacteristic(characteristicUuid);
		if (characteristic == null) {
			Log.e(LOG_TAG, String.format("Characteristic (UUID: %s) is null", characteristicUuid));
			return false;
		} else if (!characteristic.setValue(valueToWrite)) {
			Log.e(LOG_TAG, String.format("Could not set local value of characteristic (UUID: %s)", characteristicUuid));
			return false;
		}

		// The default write type asks for a write with response.
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		// The value goes to the command as well as being set on the characteristic above.
		this.commandQueue.enqueue(new WriteCharacteristicCommand(this.commandHandler, this.gatt, characteristic, valueToWrite));
		return true;
	}
	
	/**
	 * Frames the command in a 20-byte packet for the command service. A command longer than 18
	 * bytes makes buildPacket throw BufferOverflowException.
	 */
	private boolean writeMessage(byte[] message) {
		return writeCharacteristic(MessageParser.buildPacket(message), ServiceUuids.commandServiceUuid, CharacteristicUuids.writeUuid);
	}

	@Override
	public void onGattCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// do nothing
	}

	@Override
	public boolean setLedTwoIntensity(int i) {
		// Only the low byte is kept: 300 becomes 44.
		byte[] c = {(byte) (i & 0xff)};
		return writeCharacteristic(c, ServiceUuids.serviceUuid, CharacteristicUuids.ledTwoUuid);
	}

	@Override
	public void onGattDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		//do nothing
	}

	public boolean testCall() {
		Log.e(LOG_TAG, "testCall currently not used for Mobile");
		return false;
	}

	@Override
	public boolean startCountdown() {
		// Goes through writeMessage, so unlike the LED writes it is framed and sent to the command
		// service.
		return writeMessage(MobileCommands.startCountdown);
	}

	@Override
	public boolean setLedOneIntensity(int i) {
		byte[] c = {(byte) (i & 0xff)};
		return writeCharacteristic(c, ServiceUuids.serviceUuid, CharacteristicUuids.ledOneUuid);
	}

	@Override
	public void resetDevice() {
		//do nothing
	}

	@Override
	public void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// A notification queues a read of the same characteristic; the value arrives in
		// onGattCharacteristicRead.
		this.commandQueue.enqueue(new ReadCharacteristicCommand(this.commandHandler, this.gatt, characteristic));
	}

	@Override
	public void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.d(LOG_TAG, "Service discovery completed successfully");
		// This is the only place that sets servicesDiscovered, which readCharacteristic requires.
		servicesDiscovered = true;
	}

	/**
	 * Kept because sendFlags always writes both bits together.
	 */
	private boolean ledOnePulsing = false;
	private boolean ledTwoPulsing = false;
	
	/**
	 * Both flags share one byte, so toggling one resends the other's current state: LED one is bit 0,
	 * LED two bit 1, both on gives 0x03.
	 */
	private boolean sendFlags() {
		byte flagByte = 0x00;
		
		if (ledOnePulsing) {
			flagByte += 0x01;
		}
		
		if (ledTwoPulsing) {
			flagByte += 0x02;
		}
		
		byte[] c = {flagByte};
		return writeCharacteristic(c, ServiceUuids.serviceUuid, CharacteristicUuids.ledPulseUuid);
	}
	
	@Override
	public boolean turnOnLedTwo(boolean on) {
		// Writes the same characteristic as setLedTwoIntensity, so turning on or off replaces any
		// intensity set earlier.
		byte b = (byte)((on) ? 0x9F : 0x00);
		byte[] c = {b};
		return writeCharacteristic(c, ServiceUuids.serviceUuid, CharacteristicUuids.ledTwoUuid);
	}

	/**
	 * Reports the descriptor UUID to the caller; getServiceUuid and getCharacteristicUuid below
	 * report the service and characteristic this object reads packets from.
	 */
	@Override
	public UUID getDescriptorUuid() {
		return DescriptorUuids.clientConfigUuid;
	}

	@Override
	public boolean pulseLedOne(boolean on) {
		// The flag is stored before the write, so it stays changed even if the write is refused.
		ledOnePulsing = on;
		return sendFlags();
	}

	@Override
	public boolean getBreathalyzerTransmitPower() {
		return readCharacteristic(ServiceUuids.serviceUuid, CharacteristicUuids.transmitPowerUuid);
	}

	@Override
	public boolean getBreathalyzerSerialNumber() {
		return readCharacteristic(ServiceUuids.serviceUuid, CharacteristicUuids.serialNumberUuid);
	}

	@Override
	public boolean turnOnLedOne(boolean on) {
		byte b = (byte)((on) ? 0x9F : 0x00);
		byte[] c = {b};
		return writeCharacteristic(c, ServiceUuids.serviceUuid, CharacteristicUuids.ledOneUuid);
	}

	@Override
	public boolean pulseLedTwo(boolean on) {
		ledTwoPulsing = on;
		return sendFlags();
	}

	@Override
	public boolean writeUnitsToDevice(BACtrackUnit unit) {
		// Nothing is sent; callers always get false.
		return false;
	}

	@Override
	public void onConnected() {
		callback.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_MOBILE);
	}

	@Override
	public boolean getUseCount() {
		// Reports the count cached from the last BAC packet without reading the device. The value
		// is -1 until such a packet arrives, and true is returned even then.
		callback.BACtrackUseCount(messageParser.getUseCount());
		return true;
	}

	@Override
	public boolean getFirmwareVersion() {
		return readCharacteristic(ServiceUuids.deviceInfoServiceUuid, CharacteristicUuids.firmwareVersionUuid);
	}

	@Override
	public boolean readUnitsFromDevice() {
		return false;
	}

	@Override
	public boolean getBreathalyzerCalibrationResults() {
		return readCharacteristic(ServiceUuids.serviceUuid, CharacteristicUuids.calibrationUuid);
	}

	@Override
	public boolean resetBACTimeout() {
		// Control bytes are written raw, without the packet framing writeMessage adds.
		return writeCharacteristic(ControlBytes.CMD_RESET_TIMEOUT, ServiceUuids.serviceUuid, CharacteristicUuids.resetTimeoutUuid);
	}

	@Override
	public boolean getBreathalyzerBatteryVoltage() {
		// The voltage comes back in onGattCharacteristicRead, which converts it and updates the
		// battery level.
		return readCharacteristic(ServiceUuids.batteryServiceUuid, CharacteristicUuids.batteryLevelUuid);
	}

	@Override
	public boolean getBreathalyzerProtectionBit() {
		return readCharacteristic(ServiceUuids.serviceUuid, CharacteristicUuids.protectionUuid);
	}

	@Override
	public UUID getServiceUuid() {
		return ServiceUuids.commandServiceUuid;
	}

	@Override
	public UUID getCharacteristicUuid() {
		return CharacteristicUuids.serialRxUuid;
	}

}
