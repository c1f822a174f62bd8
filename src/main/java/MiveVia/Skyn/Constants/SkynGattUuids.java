package MiveVia.Skyn.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class SkynGattUuids {

    // Placeholder values of this project's own, not the device's real UUIDs.
    public static final UUID SERVICE_UUID = UUID.fromString(HexUtil.formatString("7B01"));
    public static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString(HexUtil.formatString("7B02"));
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString(HexUtil.formatString("7B03"));
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString(HexUtil.formatString("7B04"));

    public static final UUID ALT_SERVICE_UUID = UUID.fromString("7b000005-5656-4000-8000-56454c56494c");
    public static final UUID ALT_CHARACTERISTIC_UUID = UUID.fromString("7b000006-5656-4000-8000-56454c56494c");
}
