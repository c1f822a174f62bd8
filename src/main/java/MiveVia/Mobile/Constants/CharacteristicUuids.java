/*
 * Holds the characteristic UUIDs for the Mobile breathalyzer. Each one is built once, at class
 * load, by turning a short hex ID into a UUID string with HexUtil.formatString and parsing it with
 * UUID.fromString. A malformed string makes UUID.fromString throw IllegalArgumentException, so
 * class initialization fails.
 */
package MiveVia.Mobile.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class CharacteristicUuids
{
    public static final UUID firmwareVersionUuid = UUID.fromString(HexUtil.formatString("2A26"));
    public static final UUID serialNumberUuid = UUID.fromString(HexUtil.formatString("FFF1"));
    public static final UUID serialRxUuid = UUID.fromString(HexUtil.formatString("FFA2"));
    /**
     * writeUuid and serialRxUuid share the FFA prefix with ServiceUuids.commandServiceUuid (FFA0).
     */
    public static final UUID writeUuid = UUID.fromString(HexUtil.formatString("FFA1"));
    public static final UUID resetTimeoutUuid = UUID.fromString(HexUtil.formatString("FFFB"));
    public static final UUID transmitPowerUuid = UUID.fromString(HexUtil.formatString("FFFE"));
    public static final UUID calibrationUuid = UUID.fromString(HexUtil.formatString("FFFC"));
    public static final UUID protectionUuid = UUID.fromString(HexUtil.formatString("FFF9"));
    public static final UUID configUuid = UUID.fromString(HexUtil.formatString("FFFF"));
    public static final UUID ledOneUuid = UUID.fromString(HexUtil.formatString("FFF6"));
    public static final UUID ledTwoUuid = UUID.fromString(HexUtil.formatString("FFF7"));
    public static final UUID ledPulseUuid = UUID.fromString(HexUtil.formatString("FFF8"));
    public static final UUID batteryLevelUuid = UUID.fromString(HexUtil.formatString("2A19"));
}
