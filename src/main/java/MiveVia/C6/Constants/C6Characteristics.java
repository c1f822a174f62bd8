/*
 * UUID constants for C6 characteristics, created when the class loads; a formatString result that
 * UUID.fromString rejects would throw during class initialization.
 */
package MiveVia.C6.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class C6Characteristics
{
    public static final UUID firmwareVersion = UUID.fromString(HexUtil.formatString("2A26"));
    /**
     * The only characteristic given as a full 128-bit UUID string. The others come from short hex
     * codes.
     */
    public static final UUID customCharacteristic = UUID.fromString("862BFFF1-7D59-4359-8B59-A96DB28BC679");
    public static final UUID serialNumber = UUID.fromString(HexUtil.formatString("2A25"));
    public static final UUID transmitPower = UUID.fromString(HexUtil.formatString("FFFE"));
    public static final UUID calibration = UUID.fromString(HexUtil.formatString("FFFC"));
    public static final UUID protection = UUID.fromString(HexUtil.formatString("FFF9"));
}
