/*
 * Service UUIDs, parsed once at class load from short hex IDs through HexUtil.formatString.
 * commandServiceUuid (FFA0) shares its prefix with the FFA1 and FFA2 characteristics.
 */
package MiveVia.Mobile.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class ServiceUuids
{
    public static final UUID serviceUuid = UUID.fromString(HexUtil.formatString("FFF0"));
    public static final UUID commandServiceUuid = UUID.fromString(HexUtil.formatString("FFA0"));
    public static final UUID deviceInfoServiceUuid = UUID.fromString(HexUtil.formatString("180A"));
    public static final UUID batteryServiceUuid = UUID.fromString(HexUtil.formatString("180F"));
}
