/*
 * Defines four service UUIDs. Two are expanded from short keys by HexUtil.formatString into full
 * 128-bit strings. The other two are written out in full and share one suffix.
 */
package MiveVia.Skyn.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class SkynCharacteristicUuids {

    // Placeholder values of this project's own, not the device's real UUIDs.
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString(HexUtil.formatString("7B10"));
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString(HexUtil.formatString("7B11"));
    public static final UUID SERIAL_SERVICE_UUID = UUID.fromString("7b000012-5656-4000-8000-56454c56494c");
    public static final UUID SYNC_SERIAL_SERVICE_UUID = UUID.fromString("7b000013-5656-4000-8000-56454c56494c");

}
