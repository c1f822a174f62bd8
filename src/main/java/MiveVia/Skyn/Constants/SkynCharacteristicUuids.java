package MiveVia.Skyn.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class SkynCharacteristicUuids {

    // Placeholder values of this project's own, not the device's real UUIDs.
    public static final UUID VIO_SERVICE_UUID = UUID.fromString(HexUtil.formatString("7B10"));
    public static final UUID VIO_READ_UUID = UUID.fromString(HexUtil.formatString("7B11"));
    public static final UUID VIO_WRITE_UUID = UUID.fromString("7b000012-5656-4000-8000-56454c56494c");
    public static final UUID VIO_NOTIFY_UUID = UUID.fromString("7b000013-5656-4000-8000-56454c56494c");

}
