package MiveVia.MobileV2.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class ServiceUuids {
    // Placeholder values of this project's own, not the device's real UUIDs.
    public static final UUID serviceUuid = UUID.fromString("7a000010-5656-4000-8000-56454c56494c");
    public static final UUID commandServiceUuid = UUID.fromString("7a000011-5656-4000-8000-56454c56494c");
    public static final UUID deviceInfoServiceUuid = UUID.fromString(HexUtil.formatString("7A12"));
    public static final UUID batteryServiceUuid = UUID.fromString(HexUtil.formatString("7A13"));
}
