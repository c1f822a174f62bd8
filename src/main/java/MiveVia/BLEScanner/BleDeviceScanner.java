/*
 * Runs a Bluetooth LE scan for BACtrack breathalyzers and Skyn wearables and reports each newly
 * seen device to a ScanListener. startScan stores the filters, settings and timeout, clears
 * earlier results and starts the platform scanner with scanCallback. Each result is parsed for
 * advertised service UUIDs, classified first by UUID and then by name, and stored by address; the
 * listener hears only of an address's first sighting. A scan ends through stopScan, a main-looper
 * timeout that also calls scanTimedOut, or a platform failure that calls scanFailed. One lock
 * guards the scanning flag, so only one scan runs at a time.
 */
package MiveVia.BLEScanner;

import MiveVia.API.BACtrackAPI;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.Services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Bluetooth LE device scanner implemented with the Bluetooth API.
 */
public class BleDeviceScanner {

    private final BluetoothResetListener resetListener;
     /**
      * Asked for its BluetoothLeScanner on every start and stop; a null scanner there becomes
      * ScannerUnavailableException.
      */
     BluetoothAdapter bluetoothAdapter;
    final ScanListener listener;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private long scanTimeout;
    /**
     * True from startScan until stopScan, a scan failure or the timeout; this class reads and
     * writes it only under lock.
     */
    Boolean scanning = false;
    private final Object lock = new Object();
    /**
     * Devices of the current scan keyed by hardware address, so a device that advertises again
     * replaces its entry instead of adding one; each startScan clears the map.
     */
    private final Map<String, BACtrackAPI.BACtrackDevice> devices = new HashMap<>();


    public interface BluetoothResetListener {
        void ScannerRequestsBluetoothReset();
    }

    /**
     * Tag for the default logger and for the lines written directly with Log.
     */
    protected String logTag = "BACtrackAPI";

    /**
     * Bound to the main looper, so the scan timeout runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Default logger writing to Android's log; setLogger replaces it.
     */
    private BACtrackAPI.BACtrackLogger logger = new BACtrackAPI.BACtrackLogger() {

        @Override
        public void logError(String message) {
            android.util.Log.e(logTag, message);
        }

        @Override
        public void logInfo(String message) {
            android.util.Log.i(logTag, message);
        }

        @Override
        public void logWarning(String message) {
            android.util.Log.w(logTag, message);
        }
    };

    /**
     * Posted by startScan and removed by stopScan or a scan failure, so it fires only while its
     * own scan is still running. A ScannerUnavailableException from stopScan is printed, and the
     * listener is still told that the scan timed out.
     */
    private final Runnable scanTimeoutTask = new Runnable() {

        @Override
        public void run() {
            try {
                stopScan();
            } catch (final ScannerUnavailableException ex) {
                ex.printStackTrace();
            }
            listener.scanTimedOut();
        }
    };

    /**
     * Thrown by startScan and stopScan when the adapter returns no LE scanner.
     */
    public static class ScannerUnavailableException extends Exception {
    }

    public static class ScanAlreadyStartedException extends Exception {
    }

    /**
     * foundDevice runs while the scanner's lock is held. scanFailed runs after the flag has been
     * cleared, so a listener may call startScan again from there.
     */
    public interface ScanListener {
        void foundDevice(BACtrackAPI.BACtrackDevice device);
        void scanTimedOut();
        void scanFailed(int i);
    }

    /**
     * Classifies by advertised service UUID first, in the order MOBILE, MOBILEV2, VIO, C6, SKYN,
     * and falls back to the name only when none match. For example, a device advertising the
     * MOBILEV2 breath service and named bacTrack-X becomes MOBILEV2, not VIO. MOBILE by UUID also
     * needs the name SmartBreathalyzer, but a device with that name and no known UUIDs still
     * becomes MOBILE through the name branch.
     */
    void onDeviceObserved(BluetoothDevice device, int rssi, ArrayList<UUID> serviceUuids) {
        logger.logInfo("deviceObservedInScan: " + device);
        BACtrackAPI.BACtrackDevice dvs;
        if (serviceUuids.contains(Services.MOBILE_GENERAL) && serviceUuids.contains(Services.MOBILE_SERIAL)
                && device.getName() != null && device.getName().equals("SmartBreathalyzer")) {
            dvs = new BACtrackAPI.BACtrackDevice(device, rssi, serviceUuids,
                    BACTrackDeviceType.BACTrackDeviceType_MOBILE);
        } else if (serviceUuids.contains(Services.MOBILEV2_BREATH)) {
            dvs = new BACtrackAPI.BACtrackDevice(device, rssi, serviceUuids,
                    BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        } else if (serviceUuids.contains(Services.VIO_SERIAL)) {
            dvs = new BACtrackAPI.BACtrackDevice(device, rssi, serviceUuids,
                    BACTrackDeviceType.BACTrackDeviceType_VIO);
        } else if (serviceUuids.contains(Services.C6_GENERAL)) {
            dvs = new BACtrackAPI.BACtrackDevice(device, rssi, serviceUuids,
                    BACTrackDeviceType.BACTrackDeviceType_C6);
        } else if (serviceUuids.contains(Services.SKYN_SYNC_SERIAL) ||
                serviceUuids.contains(Services.SKYN_SERIAL)) {
            dvs = new BACtrackAPI.BACtrackDevice(device, rssi, serviceUuids,
                    BACTrackDeviceType.BACTrackDeviceType_SKYN);
        } else {
            String deviceName = device.getName();

            // Unnamed devices and names outside the four known prefixes are dropped and never
            // reach the device map.
            if (deviceName != null) {
                if (deviceName.equals("SmartBreathalyzer")) {
                    dvs = new BACtrackAPI.BACtrackDevice(device, rssi, serviceUuids,
                            BACTrackDeviceType.BACTrackDeviceType_MOBILE);
                } else if (deviceName.startsWith("bacTrack")) {
                    dvs = new BACtrackAPI.BACtrackDevice(device, rssi, serviceUuids,
                            BACTrackDeviceType.BACTrackDeviceType_VIO);
                } else if (deviceName.startsWith("C_Family")) {
                    dvs = new BACtrackAPI.BACtrackDevice(device, rssi, serviceUuids,
                            BACTrackDeviceType.BACTrackDeviceType_C6);
                } else if (deviceName.startsWith("Skyn")) {
                    dvs = new BACtrackAPI.BACtrackDevice(device, rssi, serviceUuids,
                            BACTrackDeviceType.BACTrackDeviceType_SKYN);
                } else {
                    Log.d(logTag, String.format("Non-breathalyzer BLE device found: '%s' (%s)",
                                            device.getName(), device.getAddress()));
                    dvs = null;
                }
            } else {
                dvs = null;
            }
        }

        if (dvs != null) {
            addDevice(dvs);
        }
    }

    /**
     * Returns a copy, so callers may keep or change it without touching the live map; the order
     * follows HashMap iteration, not discovery.
     */
    public ArrayList<BACtrackAPI.BACtrackDevice> getFoundDevices() {
        return new ArrayList<>(devices.values());
    }

    /**
     * Picks the largest RSSI, the one closest to zero in dBm: between -70 and -55 it returns the
     * -55 device. On equal values the first one met in map iteration wins, because the comparison
     * is strict. An empty map gives null.
     */
    public BACtrackAPI.BACtrackDevice getDeviceWithHighestRssi() {
        if (devices.size() == 0) {
            return null;
        }

        BACtrackAPI.BACtrackDevice deviceWithHighestRSSI = null;
        Integer highestRSSIFound = null;

        for (BACtrackAPI.BACtrackDevice dvs : devices.values()) {
            if (highestRSSIFound == null || dvs.rssi > highestRSSIFound) {
                highestRSSIFound = dvs.rssi;
                deviceWithHighestRSSI = dvs;
            }
        }

        if (deviceWithHighestRSSI == null) {
            Log.e(logTag, "deviceWithHighestRSSI is null");
            return null;
        } else {
            return deviceWithHighestRSSI;
        }
    }

    /*
     * AD types:
     *   '02'    Incomplete List of 16-bit Service Class UUIDs
     *   '03'    Complete List of 16-bit Service Class UUIDs
     *   '06'    Incomplete List of 128-bit Service Class UUIDs
     *   '07'    Complete List of 128-bit Service Class UUIDs
     */
    ArrayList<UUID> parseAdvertisementUuids(byte[] scanRecord) {
        // Walks the raw advertisement as length-type-data structures and collects every 16-bit and
        // 128-bit service UUID listed, skipping all other types. A UUID repeated across structures
        // appears more than once in the result.
        ArrayList<UUID> UUIDs = new ArrayList<UUID>();
        // Works on a copy, so the caller's scan-record bytes are left untouched.
        byte[] Data = Arrays.copyOf(scanRecord, scanRecord.length);

        int decodeOffset = 0;
        // Stops once fewer than three bytes remain, the least room for a length, a type and one
        // data byte.
        while (decodeOffset < (Data.length - 2)) {
            // Parse length.
            // AD structure:
            //   <length> <type> <data>
            int length = Data[decodeOffset++] & 0xFF;

            // A zero length marks the padding after the last structure, so parsing ends there.
            if (length == 0) {
                break;
            }

            // Parse AD type
            int type = Data[decodeOffset++] & 0xFF;

            // The length counts the type byte, so a structure carries length minus one data bytes.
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: { // Complete list of 16-bit UUIDs
                    // Each pass reads two bytes, low byte first, into the Bluetooth base UUID:
                    // bytes 0x0F 0x18 give 0x180F and 0000180f-0000-1000-8000-00805f9b34fb. A
                    // length of 3, the type plus one UUID, gives exactly one pass.
                    while (length > 1) {
                        try {
                            int uuid16 = Data[decodeOffset++] & 0xFF;
                            if (length > 1) {
                                uuid16 |= (Data[decodeOffset++] & 0xFF) << 8;
                            }
                            length -= 2;

                            UUIDs.add(UUID.fromString(String.format(
                                    "%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                        } catch (IndexOutOfBoundsException ex) {
                            logger.logError("parseAdvertisementPacket: " + ex.toString());
                            break;
                        }
                    }
                    break;
                }

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: { // Complete list of 128-bit UUIDs
                    // A 128-bit UUID is sent least significant byte first, so the first eight
                    // bytes read little-endian form the low half and the next eight the high half.
                    // A length of 17, the type plus one UUID, gives one pass.
                    while (length >= 16) {
                        try {
                            ByteBuffer buffer = ByteBuffer.wrap(Data, decodeOffset, 16).
                                    order(ByteOrder.LITTLE_ENDIAN);
                            long leastSignificantBits = buffer.getLong();
                            long mostSignificantBits = buffer.getLong();

                            UUIDs.add(new UUID(mostSignificantBits, leastSignificantBits));
                        } catch (IndexOutOfBoundsException ex) {
                            logger.logError("parseAdvertisementPacket: " + ex.toString());
                        }
                        length -= 16;
                        decodeOffset += 16;
                    }
                    break;
                }

                default: {
                    // Skips the data of any other type; the type byte is already consumed, hence
                    // length minus one.
                    decodeOffset += length - 1;
                    break;
                }
            }
        }
        return UUIDs;

    }

    /**
     * Replaces the logger for every later call, including the scan callbacks and the timeout task.
     */
    public void setLogger(BACtrackAPI.BACtrackLogger customLogger) {
        logger = customLogger;
    }

    /**
     * Throws ScanAlreadyStartedException while a scan is running, so stopScan must come first. The
     * check and the flag update share one lock, so two concurrent calls cannot both start a scan.
     * A timeout of zero or less posts no timeout task, and the scan then runs until stopScan or a
     * failure.
     */
    public void startScan(final List<ScanFilter> scanFilters, final ScanSettings scanSettings, final long timeout)
            throws ScanAlreadyStartedException, ScannerUnavailableException {
        logger.logInfo("startScan with filters " + scanFilters + " timeout=" + timeout);

        synchronized (lock) {
            if (scanning) {
                throw new ScanAlreadyStartedException();
            }
            scanning = true;
            devices.clear();
            // Kept so retryScan can repeat this scan.
            this.scanFilters = scanFilters;
            this.scanSettings = scanSettings;
            scanTimeout = timeout;
        }

        if (timeout > 0) {
            handler.postDelayed(scanTimeoutTask, timeout);
        }

        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanFilters, scanSettings, scanCallback);
        } else {
            throw new ScannerUnavailableException();
        }
    }

    /**
     * Restarts with the filters, settings and timeout of the last startScan and clears the devices
     * found so far. It throws ScanAlreadyStartedException if that scan is still running.
     */
    public void retryScan() throws ScanAlreadyStartedException, ScannerUnavailableException {
        logger.logInfo("Retrying scan with filters: " + scanFilters);
        startScan(scanFilters, scanSettings, scanTimeout);
    }

    /**
     * Returns at once when no scan is running, so repeated calls, or a call after the timeout, do
     * nothing. The flag is cleared and the timeout removed before the platform scanner is stopped,
     * so results still arriving are dropped by onScanResult.
     */
    public void stopScan() throws ScannerUnavailableException {
        synchronized (lock) {
            if (!scanning) {
                return;
            }
            scanning = false;
            handler.removeCallbacks(scanTimeoutTask);
        }

        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();

        if (scanner != null) {
            scanner.stopScan(scanCallback);
        } else {
            throw new ScannerUnavailableException();
        }
    }

    public boolean isScanning() {
        synchronized (lock) {
            return scanning;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            synchronized (lock) {
                // Clears the flag and the pending timeout so a new startScan is allowed after a
                // failure and is not stopped early by this scan's timeout.
                scanning = false;
                handler.removeCallbacks(scanTimeoutTask);

                // These branches only log; every error code still reaches the listener below.
                if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    logger.logError("Scan already started.");
                } else if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                    // registration failure is not logged
                } else if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
                    logger.logError("Scan internal error.");
                } else if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
                    logger.logError("Scan feature unsupported error.");
                }
            }

            super.onScanFailed(errorCode);

            listener.scanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (isScanning()) {
                synchronized (lock) {
                    // Match-lost reports mean a device is no longer seen, so they are not counted
                    // as sightings; results without a scan record are skipped too.
                    if (callbackType != ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                        logger.logInfo("scan result: " + result.getDevice().getName() + " " + result.getDevice().getAddress());

                        ScanRecord record = result.getScanRecord();
                        if (record != null) {
                            byte[] scanRecord = record.getBytes();
                            ArrayList<UUID> serviceUuids = parseAdvertisementUuids(scanRecord);
                            // Runs under the lock, and addDevice takes the same lock again; Java
                            // monitors are reentrant, so this does not block.
                            onDeviceObserved(result.getDevice(), result.getRssi(), serviceUuids);
                        }
                    }
                }
            } else {
                logger.logInfo("Scan result came in after stopScan. Ignored.");
            }

            super.onScanResult(callbackType, result);
        }


    };

    /**
     * The map put replaces any earlier entry for the address, keeping the latest RSSI, and returns
     * the old entry; the listener hears only when nothing was there before. A device seen at -80
     * and then at -60 is reported once and stored with -60.
     */
    private void addDevice(final BACtrackAPI.BACtrackDevice device) {
        final String address = device.device.getAddress();
        final BACtrackAPI.BACtrackDevice foundDevice = devices.put(address, device);

        if (foundDevice == null) {
            synchronized (lock) {
                listener.foundDevice(device);
            }
        }
    }

    /**
     * No scan starts here; the listener and adapter are only stored for later calls.
     */
    public BleDeviceScanner(BluetoothAdapter adapter, ScanListener listener, BluetoothResetListener resetListener) {
        bluetoothAdapter = adapter;
        this.listener = listener;
        this.resetListener = resetListener;
    }

}
