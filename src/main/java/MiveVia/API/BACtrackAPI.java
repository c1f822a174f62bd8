package MiveVia.API;

import MiveVia.Constants.BACTrackDeviceType;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Entry point of the breathalyzer API.
 */
public class BACtrackAPI {

    /**
     * A breathalyzer seen in a scan: the Bluetooth device, its signal strength, the service UUIDs
     * it advertised and the device type the scanner made of them.
     */
    public static class BACtrackDevice {
        public final BluetoothDevice device;
        public final int rssi;
        public final ArrayList<UUID> serviceUuids;
        public final BACTrackDeviceType type;

        public BACtrackDevice(BluetoothDevice device, int rssi, ArrayList<UUID> serviceUuids, BACTrackDeviceType type) {
            this.device = device;
            this.rssi = rssi;
            this.serviceUuids = serviceUuids;
            this.type = type;
        }
    }

    public interface BACtrackLogger {
        void logError(String message);
        void logInfo(String message);
        void logWarning(String message);
    }
}
