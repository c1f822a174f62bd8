/*
 * Routes Skyn wearable session actions to the GattCallbacks given at construction: starting a
 * sync, starting a measurement, fetching records and discarding them. That handler must be a
 * SkynApi, since each action casts it. An action runs only when both a BluetoothGatt and callbacks
 * were supplied; otherwise it writes an error through a logger bound to Android's log under the
 * tag WearableAPI. The gatt and handler are final, so one controller serves a single connection
 * for its lifetime.
 */
package MiveVia.API;

import MiveVia.Constants.Services;
import MiveVia.Skyn.SkynApi;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;

class SkynController {

    private static final String LOG_TAG = "WearableAPI";

    /**
     * Fixed to Android's log; unlike BleDeviceScanner this class offers no setter to swap in
     * another logger.
     */
    private BACtrackAPI.BACtrackLogger logger = new BACtrackAPI.BACtrackLogger() {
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

    private final GattCallbacks gattCallbacks;
    private final BluetoothGatt gatt;
    private void connectSkynSync() {
        if (gatt != null)
            gatt.disconnect();
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        ArrayList filters = new ArrayList();

        ParcelUuid parcelUuid = new ParcelUuid(Services.SKYN_SYNC_SERIAL);
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(parcelUuid).build();
        filters.add(scanFilter);
    }

    /**
     * Calls resetSession on the SkynApi. The cast throws ClassCastException if the callbacks are
     * some other GattCallbacks type. When the gatt or the callbacks are missing, only an error is
     * logged.
     */
    private void discardSkynRecords() {
        if (isGattConnected()) {
            if (gattCallbacks != null) {
                ((SkynApi) gattCallbacks).resetSession();
                return;
            }
        }
        logger.logError("Skyn Discard Fetched Records call failed");
    }

    /**
     * Same guards and cast as discardSkynRecords, then fetchRecords on the SkynApi.
     */
    private void fetchSkynRecords() {
        if (isGattConnected()) {
            if (gattCallbacks != null) {
                ((SkynApi) gattCallbacks).fetchRecords();
                return;
            }
        }
        logger.logError("Skyn Fetch Records call failed");
    }

    /**
     * Calls startMeasurement on the SkynApi, under the same guards and cast as the other session
     * actions.
     */
    private void startSkynPairing() {
        if (isGattConnected()) {
            if (gattCallbacks != null) {
                ((SkynApi) gattCallbacks).startMeasurement();
                return;
            }
        }
        logger.logError("initateSkynPairing failed");
    }

    /**
     * Treats any supplied BluetoothGatt as connected; the link state itself is not queried.
     */
    private boolean isGattConnected() {
        return gatt != null;
    }

    /**
     * Low-latency scan, one match per filter in aggressive match mode.
     */
    private void startSkynScan() {
        ScanSettings scanSettings = new ScanSettings.Builder().setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setNumOfMatches(1).build();
        ArrayList filters = new ArrayList();

        ParcelUuid parcelUuid = new ParcelUuid(Services.SKYN_SERIAL);
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(parcelUuid).build();
        filters.add(scanFilter);
    }

    private void ensureSkynScan() {
        if (gatt != null)
            return;// already connected
        ScanSettings scanSettings = new ScanSettings.Builder().setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setNumOfMatches(1).build();
        ArrayList filters = new ArrayList();

        ParcelUuid parcelUuid = new ParcelUuid(Services.SKYN_SERIAL);
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(parcelUuid).build();
        filters.add(scanFilter);
    }

    /**
     * Sync is started through SkynApi.startSkynSync.
     */
    private void startSkynSync() {
        // The cast requires the handler to be a SkynApi; a missing gatt or handler only produces
        // the logged error below.
        if (isGattConnected()) {
            if (gattCallbacks != null) {
                ((SkynApi) gattCallbacks).startSkynSync();
                return;
            }
        }
        logger.logError("Skyn Start Sync call failed");
    }

    /**
     * Neither argument is checked here; a null gatt or handler makes every session action log an
     * error instead of running.
     */
    SkynController(final GattCallbacks inCallbacks, final BluetoothGatt inGatt) {
        this.gattCallbacks = inCallbacks;
        this.gatt = inGatt;
    }
}
