/*
 * Builds the Bluetooth LE stack only after three device checks pass. A connect starts as a scan
 * with no filters. When the scan ends, the strongest device found is stored in breathalyzer and
 * connected through the command queue. Each GATT event then reaches gattDelegate, which stores the
 * gatt on connect and creates the per-type handler once services are found. After that it forwards
 * every read, write and notification to that handler. The fields breathalyzer, gatt and handler
 * are written from these callbacks, so each call depends on the step before it having run.
 */
package MiveVia.API;

import MiveVia.BLEScanner.BleDeviceScanner;
import MiveVia.C6.BACtrackC6C8Api;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ConnectCommand;
import MiveVia.Commands.DiscoverServicesCommand;
import MiveVia.Commands.WriteDescriptorCommand;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Exceptions.BluetoothLENotSupportedException;
import MiveVia.Exceptions.BluetoothNotEnabledException;
import MiveVia.Exceptions.LocationServicesNotEnabledException;
import MiveVia.Mobile.BreathalyzerMobileV1;
import MiveVia.MobileV2.MobileV2Device;
import MiveVia.Skyn.SkynApi;
import MiveVia.Skyn.SkynRecords;
import MiveVia.VIO.VioDevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Entry point of the breathalyzer API: scans for the nearest breathalyzer, connects to it through
 * the command queue, creates the handler for its type and passes the handler's events on to the
 * caller's BACtrackAPICallbacks.
 */
public class BACtrackAPI {

    /**
     * Tag for every logcat line the built-in logger writes.
     */
    private static final String LOG_TAG = "BACtrackAPI";

    /**
     * How long connectToNearestBreathalyzer scans before it takes the strongest device found.
     */
    private static final long SCAN_TIMEOUT = 1000 * 5;

    /**
     * A breathalyzer seen in a scan: the Bluetooth device, its signal strength, the service UUIDs
     * it advertised and the device type the scanner made of them.
     */
    public static class BACtrackDevice {
        public final BluetoothDevice device;
        public final int rssi;
        /**
         * The list passed in is kept as given; the constructor makes no copy.
         */
        public final ArrayList<UUID> serviceUuids;
        /**
         * createHandler picks the handler class from this value.
         */
        public final BACTrackDeviceType type;

        public BACtrackDevice(BluetoothDevice device, int rssi, ArrayList<UUID> serviceUuids, BACTrackDeviceType type) {
            this.device = device;
            this.rssi = rssi;
            this.serviceUuids = serviceUuids;
            this.type = type;
        }
    }

    /**
     * The only implementation here is the fixed logger field below, which writes to logcat.
     */
    public interface BACtrackLogger {
        void logError(String message);
        void logInfo(String message);
        void logWarning(String message);
    }

    /**
     * Final and set inline, so it can't be swapped for another logger; each level maps to the
     * matching Log method under LOG_TAG.
     */
    private final BACtrackLogger logger = new BACtrackLogger() {
        @Override
        public void logError(String message) {
            Log.e(LOG_TAG, message);
        }
        @Override
        public void logInfo(String message) {
            Log.i(LOG_TAG, message);
        }
        @Override
        public void logWarning(String message) {
            Log.w(LOG_TAG, message);
        }
    };

    private final Context context;
    private final BACtrackAPICallbacks callbacks;
    private final BluetoothAdapter bluetoothAdapter;
    private final BleDeviceScanner scanner;
    private final CommandQueue commandQueue;
    /**
     * Set in scanTimedOut and read in onServicesDiscovered for its type, so it must be set before
     * any connection reaches service discovery.
     */
    private BACtrackDevice breathalyzer;
    /**
     * Set when the link comes up and cleared when it goes down; disconnect() uses it only while it
     * is non-null.
     */
    private BluetoothGatt gatt;
    /**
     * Null until services are discovered and again after a disconnect; while it is null, GATT
     * events are dropped and startCountdown returns false.
     */
    private GattCallbacks handler;

    /**
     * The API key is checked by the app before it starts the library; nothing here sends or
     * checks it.
     */
    public BACtrackAPI(Context context, BACtrackAPICallbacks callbacks, String apiKey)
            throws BluetoothLENotSupportedException, BluetoothNotEnabledException, LocationServicesNotEnabledException {
        this.context = context;
        this.callbacks = callbacks;
        // The checks run in order: LE feature, then adapter, then location. The first failure
        // throws before the scanner or queue is built.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BluetoothLENotSupportedException("Bluetooth LE is not supported on this device");
        }
        // A device with no Bluetooth adapter gives null here, which is reported as Bluetooth not
        // enabled.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            throw new BluetoothNotEnabledException("Bluetooth is not enabled");
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With location off the constructor throws here, so no scanner is created.
        if (!locationManager.isLocationEnabled()) {
            throw new LocationServicesNotEnabledException("Location services are not enabled");
        }
        // scanListener and gattDelegate are instance fields with initializers, which Java runs
        // before this constructor body, so neither is null here.
        scanner = new BleDeviceScanner(bluetoothAdapter, scanListener, null);
        // The queue is the only place that receives gattDelegate, so every GATT callback reaches
        // this class through the queue's commands.
        commandQueue = new CommandQueue(gattDelegate);
    }

    /**
     * Scans for SCAN_TIMEOUT, then connects to the breathalyzer with the highest RSSI, or reports
     * BACtrackConnectionTimeout when none was found.
     */
    public void connectToNearestBreathalyzer() {
        // Low-latency mode fits the short five-second window, where results are wanted fast.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            // No filters: the scanner tells breathalyzers apart itself, by service or by name.
            scanner.startScan(null, scanSettings, SCAN_TIMEOUT);
        } catch (BleDeviceScanner.ScanAlreadyStartedException ex) {
            // The scan already running is left alone, and no outcome is reported from here.
            logger.logWarning("Scan already started");
        } catch (BleDeviceScanner.ScannerUnavailableException ex) {
            logger.logError("Bluetooth LE scanner unavailable");
            // stopScan can throw the same exception; it is ignored because the timeout below is
            // reported in any case.
            try {
                scanner.stopScan();
            } catch (BleDeviceScanner.ScannerUnavailableException ignored) {
            }
            // The caller gets a connection timeout as the only outcome of a scan that couldn't
            // start.
            callbacks.BACtrackConnectionTimeout();
        }
    }

    /**
     * Starts the test countdown on the connected breathalyzer.
     *
     * @return true if the command was queued
     */
    public boolean startCountdown() {
        // The field is read once so that a disconnect clearing it between the null check and the
        // call can't cause a NullPointerException.
        GattCallbacks h = this.handler;
        // False before services are discovered, after a disconnect, or when the handler refuses.
        return h != null && h.startCountdown();
    }

    /**
     * Stops a running scan and drops the link; BACtrackDisconnected follows once it is down.
     */
    public void disconnect() {
        // A scanner failure is only logged; the link is still dropped below.
        try {
            scanner.stopScan();
        } catch (BleDeviceScanner.ScannerUnavailableException ex) {
            logger.logError("Bluetooth LE scanner unavailable");
        }
        // Only disconnect() is called here; close() and the clearing of the fields happen in
        // onConnectionStateChange when the disconnected state arrives.
        BluetoothGatt g = this.gatt;
        if (g != null) {
            g.disconnect();
        }
    }

    /**
     * Each handler gets the same queue, command listener, gatt and breathalyzerCallbacks. C6 and
     * C8 share one class.
     */
    private GattCallbacks createHandler(BACTrackDeviceType type, BluetoothGatt gatt) {
        switch (type) {
            case BACTrackDeviceType_C6:
            case BACTrackDeviceType_C8:
                return new BACtrackC6C8Api(context, commandQueue, commandListener, gatt, breathalyzerCallbacks);
            case BACTrackDeviceType_VIO:
                return new VioDevice(context, commandQueue, commandListener, gatt, breathalyzerCallbacks);
            case BACTrackDeviceType_MOBILE:
                return new BreathalyzerMobileV1(context, commandQueue, commandListener, gatt, breathalyzerCallbacks);
            case BACTrackDeviceType_MOBILEV2:
                return new MobileV2Device(context, commandQueue, commandListener, gatt, breathalyzerCallbacks);
            default:
                // Every type not listed above, not only Skyn, ends up with SkynApi.
                return new SkynApi(context, commandQueue, commandListener, gatt, breathalyzerCallbacks);
        }
    }

    private final BleDeviceScanner.ScanListener scanListener = new BleDeviceScanner.ScanListener() {
        @Override
        public void foundDevice(BACtrackDevice device) {
            // Each device is reported as it is seen, before any connection is tried.
            callbacks.BACtrackFoundBreathalyzer(device);
        }

        @Override
        public void scanTimedOut() {
            // RSSI values are negative dBm, so a device at -60 beats one at -75.
            BACtrackDevice nearest = scanner.getDeviceWithHighestRssi();
            if (nearest == null) {
                callbacks.BACtrackConnectionTimeout();
                return;
            }
            // Stored before the connect is queued so that onServicesDiscovered can read its type.
            breathalyzer = nearest;
            // The connect goes through the queue like every other GATT step, so it runs after
            // anything already queued.
            commandQueue.enqueue(new ConnectCommand(context, commandListener, bluetoothAdapter, nearest.device));
        }

        @Override
        public void scanFailed(int errorCode) {
            // The scanner drops its timeout on a failure, so the outcome is reported here.
            logger.logError("Scan failed: " + errorCode);
            // Reusing the timeout path means a device seen before the failure is still connected,
            // and with none the caller gets a timeout.
            scanTimedOut();
        }
    };

    /**
     * Command outcomes go only to the log; the caller is never told of a failed or timed-out
     * command, and complete and cancel do nothing.
     */
    private final Command.CommandListener commandListener = new Command.CommandListener() {
        @Override
        public void commandComplete(Command command) {
        }

        @Override
        public void commandTimedOut(Command command) {
            // The simple class name, for example "ConnectCommand", shows which step stalled.
            logger.logWarning("Command timed out: " + command.getClass().getSimpleName());
        }

        @Override
        public void commandFailed(Command command) {
            logger.logError("Command failed: " + command.getClass().getSimpleName());
        }

        @Override
        public void commandCancelled(Command command) {
        }
    };

    /**
     * Gets every GATT event before the queue moves on, and hands it on to the device's handler.
     */
    private final BluetoothGattCallback gattDelegate = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // status is not checked; only the two final states are handled, and connecting or
            // disconnecting states are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                callbacks.BACtrackDidConnect(g.getDevice().getName());
                // Discovery is queued after DidConnect is reported, so the handler does not exist
                // yet when the caller hears of the connection.
                commandQueue.enqueue(new DiscoverServicesCommand(commandListener, g));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Pending commands are dropped first so that none run against the gatt closed on
                // the next line.
                commandQueue.clear();
                // close() frees the client. Clearing gatt afterwards stops disconnect() from
                // touching the closed object.
                g.close();
                gatt = null;
                // With the handler gone, later GATT events are dropped and startCountdown returns
                // false until a new connection discovers services.
                handler = null;
                callbacks.BACtrackDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Relies on breathalyzer having been set by scanTimedOut.
            GattCallbacks h = createHandler(breathalyzer.type, g);
            handler = h;
            // Notifications are switched on at the handler's service, characteristic and descriptor.
            BluetoothGattService service = g.getService(h.getServiceUuid());
            // A missing service or characteristic leaves the descriptor null, and both cases end
            // in the one error log below.
            BluetoothGattCharacteristic characteristic = (service != null) ? service.getCharacteristic(h.getCharacteristicUuid()) : null;
            BluetoothGattDescriptor descriptor = (characteristic != null) ? characteristic.getDescriptor(h.getDescriptorUuid()) : null;
            if (descriptor == null) {
                logger.logError(String.format("Notification characteristic (UUID: %s) not found", h.getCharacteristicUuid()));
            } else {
                // Both steps are needed: setCharacteristicNotification only enables delivery on
                // the phone, while writing ENABLE_NOTIFICATION_VALUE to the descriptor makes the
                // device start sending.
                g.setCharacteristicNotification(characteristic, true);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The descriptor write is queued, so it runs after commands already in the queue
                // rather than at once.
                commandQueue.enqueue(new WriteDescriptorCommand(commandListener, g, descriptor));
            }
            // The handler is told of discovery and connection even when notifications could not be
            // enabled.
            h.onGattServicesDiscovered(g, status);
            h.onConnected();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Same single-read pattern as in startCountdown, because a disconnect can clear
            // handler while this runs.
            GattCallbacks h = handler;
            if (h != null)
                h.onGattCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            GattCallbacks h = handler;
            if (h != null)
                h.onGattCharacteristicChanged(g, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            GattCallbacks h = handler;
            if (h != null)
                h.onGattCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            GattCallbacks h = handler;
            if (h != null)
                h.onGattDescriptorWrite(g, descriptor, status);
        }
    };

    /**
     * Hands each breathalyzer event on to the caller; events that the caller's interface lacks
     * (transmit power, calibration results, protection bits, Skyn events) go no further than the
     * logger.
     */
    private final BreathalyzerCallbacks breathalyzerCallbacks = new BreathalyzerCallbacks() {
        @Override
        public void BACtrackFoundBreathalyzer(BACtrackDevice breathalyzer) {
            // Pass-through methods hand values on unchanged.
            callbacks.BACtrackFoundBreathalyzer(breathalyzer);
        }

        @Override
        public void BACtrackAPIKeyDeclined(String errorMessage) {
            callbacks.BACtrackAPIKeyDeclined(errorMessage);
        }

        @Override
        public void BACtrackAPIKeyAuthorized() {
            callbacks.BACtrackAPIKeyAuthorized();
        }

        @Override
        public void BACtrackDidConnect(String name) {
            callbacks.BACtrackDidConnect(name);
        }

        @Override
        public void BACtrackResults(float BAC) {
            callbacks.BACtrackResults(BAC);
        }

        @Override
        public void BACtrackConnected(BACTrackDeviceType deviceType) {
            callbacks.BACtrackConnected(deviceType);
        }

        @Override
        public void BACtrackDisconnected() {
            callbacks.BACtrackDisconnected();
        }

        @Override
        public void BACtrackError(int error) {
            callbacks.BACtrackError(error);
        }

        @Override
        public void BACtrackSerial(String serial) {
            callbacks.BACtrackSerial(serial);
        }

        @Override
        public void BACtrackCountdown(int time) {
            callbacks.BACtrackCountdown(time);
        }

        @Override
        public void BACtrackBatteryLevel(int batteryLevel) {
            callbacks.BACtrackBatteryLevel(batteryLevel);
        }

        @Override
        public void BACtrackStart() {
            callbacks.BACtrackStart();
        }

        @Override
        public void BACtrackBlow(float progress) {
            callbacks.BACtrackBlow(progress);
        }

        @Override
        public void BACtrackAnalyzing() {
            callbacks.BACtrackAnalyzing();
        }

        @Override
        public void BACtrackUnits(BACtrackUnit units) {
            callbacks.BACtrackUnits(units);
        }

        @Override
        public void BACtrackFirmwareVersion(String firmwareVersion) {
            callbacks.BACtrackFirmwareVersion(firmwareVersion);
        }

        @Override
        public void BACtrackUseCount(int useCount) {
            callbacks.BACtrackUseCount(useCount);
        }

        @Override
        public void BACtrackConnectionTimeout() {
            callbacks.BACtrackConnectionTimeout();
        }

        @Override
        public void setSkynMode(int mode) {
            // Skyn events stay at info level in the log and never reach the caller.
            logger.logInfo("setSkynMode " + mode);
        }

        @Override
        public void setSkynTimestamp(long ts) {
            logger.logInfo("setSkynTimestamp " + ts);
        }

        @Override
        public void sendSkynPacket(long num, int type) {
            logger.logInfo("sendSkynPacket " + num + " " + type);
        }

        @Override
        public void handleSkynRecord(SkynRecords.CalibrationRecord record) {
            logger.logInfo("handleSkynRecord " + record);
        }

        @Override
        public void handleSkynStatus(SkynRecords.EventRecord record) {
            logger.logInfo("handleSkynStatus " + record);
        }

        @Override
        public void handleSkynError(SkynRecords.SamplePoint point) {
            logger.logInfo("handleSkynError " + point);
        }

        @Override
        public void setSkynEnabled(boolean enabled) {
            logger.logInfo("setSkynEnabled " + enabled);
        }

        @Override
        public void writeSkynData(byte[] bytes) {
            // Only the byte count is logged, not the contents.
            logger.logInfo("writeSkynData " + bytes.length + " bytes");
        }

        @Override
        public void startSkynSession() {
            logger.logInfo("startSkynSession");
        }

        @Override
        public void sendSkynCommand(byte cmd) {
            logger.logInfo("sendSkynCommand " + cmd);
        }

        @Override
        public void BACtrackTransmitPower(byte power) {
            // The transmit power byte is logged as a signed number.
            logger.logInfo("BACtrackTransmitPower " + power);
        }

        @Override
        public void setSkynDeadline(long deadline) {
            logger.logInfo("setSkynDeadline " + deadline);
        }

        @Override
        public void BACtrackProtectionBit(byte[] bytes) {
            logger.logInfo("BACtrackProtectionBit " + bytes.length + " bytes");
        }

        @Override
        public void fetchSkynRecords() {
            logger.logInfo("fetchSkynRecords");
        }

        @Override
        public void BACtrackCalibrationResults(byte[] results) {
            // As with the protection bits, only the length of the calibration results is logged.
            logger.logInfo("BACtrackCalibrationResults " + results.length + " bytes");
        }

        @Override
        public void discardSkynRecords() {
            logger.logInfo("discardSkynRecords");
        }

        @Override
        public void syncSkynClock() {
            logger.logInfo("syncSkynClock");
        }

        @Override
        public void stopSkynSession() {
            logger.logInfo("stopSkynSession");
        }
    };
}
