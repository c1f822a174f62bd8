package MiveVia.MobileV2.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class ServiceUuids {
    public static final UUID primaryServiceUuid = UUID.fromString("");
    public static final UUID secondaryServiceUuid = UUID.fromString("");
    public static final UUID dataServiceUuid = UUID.fromString(HexUtil.formatString(""));
    public static final UUID controlServiceUuid = UUID.fromString(HexUtil.formatString(""));
}
