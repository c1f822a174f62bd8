/*
 * Defines characteristic UUIDs. The first four are built from short keys with
 * HexUtil.formatString, which yields full UUIDs of the form 0000XXXX-0000-1000-8000-00805f9b34fb.
 * The serial transmit and receive UUIDs are full strings that share one 128-bit suffix with each
 * other.
 */
package MiveVia.Skyn.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class SkynGattUuids {

    // Placeholder values of this project's own, not the device's real UUIDs.
    public static final UUID SERIAL_NUMBER_UUID = UUID.fromString(HexUtil.formatString("7B01"));
    public static final UUID FIRMWARE_VERSION_UUID = UUID.fromString(HexUtil.formatString("7B02"));
    public static final UUID HARDWARE_VERSION_UUID = UUID.fromString(HexUtil.formatString("7B03"));
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString(HexUtil.formatString("7B04"));

    public static final UUID SERIAL_TX_UUID = UUID.fromString("7b000005-5656-4000-8000-56454c56494c");
    public static final UUID SERIAL_RX_UUID = UUID.fromString("7b000006-5656-4000-8000-56454c56494c");
}
