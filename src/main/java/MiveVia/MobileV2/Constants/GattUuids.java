package MiveVia.MobileV2.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class GattUuids {
    public static final UUID serviceUuid = UUID.fromString(HexUtil.formatString(""));
    public static final UUID notifyUuid = UUID.fromString(HexUtil.formatString(""));
    public static final UUID writeUuid = UUID.fromString(HexUtil.formatString(""));
    public static final UUID batteryUuid = UUID.fromString("");
    public static final UUID firmwareUuid = UUID.fromString("");
    public static final UUID readUuid = UUID.fromString("");
    public static final UUID statusUuid = UUID.fromString("");

}
