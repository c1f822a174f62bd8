package MiveVia.Skyn.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class SkynGattUuids {

    public static final UUID SERVICE_UUID = UUID.fromString(HexUtil.formatString(""));
    public static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString(HexUtil.formatString(""));
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString(HexUtil.formatString(""));
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString(HexUtil.formatString(""));

    public static final UUID ALT_SERVICE_UUID = UUID.fromString("");
    public static final UUID ALT_CHARACTERISTIC_UUID = UUID.fromString("");
}
