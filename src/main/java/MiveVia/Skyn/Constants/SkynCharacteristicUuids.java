package MiveVia.Skyn.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class SkynCharacteristicUuids {

    public static final UUID VIO_SERVICE_UUID = UUID.fromString(HexUtil.formatString(""));
    public static final UUID VIO_READ_UUID = UUID.fromString(HexUtil.formatString(""));
    public static final UUID VIO_WRITE_UUID = UUID.fromString("");
    public static final UUID VIO_NOTIFY_UUID = UUID.fromString("");

}
