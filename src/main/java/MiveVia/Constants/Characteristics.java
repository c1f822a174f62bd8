/*
 * UUID constants for device characteristics, each built from a four-digit hex code through
 * HexUtil.formatString when the class loads.
 */
package MiveVia.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class Characteristics
{
    /**
     * Same code as C6Characteristics.firmwareVersion, so the two UUIDs are equal.
     */
    public static final UUID FIRMWARE_VERSION = UUID.fromString(HexUtil.formatString("2A26"));
    public static final UUID SERIAL_RX = UUID.fromString(HexUtil.formatString("FFA2"));
    public static final UUID SERIAL_TX = UUID.fromString(HexUtil.formatString("FFA1"));
    public static final UUID RESET_DEVICE = UUID.fromString(HexUtil.formatString("FFFB"));
    /**
     * TRANSMIT_POWER, CALIBRATION and PROTECTION use the same codes as the matching
     * C6Characteristics fields and give equal UUIDs.
     */
    public static final UUID TRANSMIT_POWER = UUID.fromString(HexUtil.formatString("FFFE"));
    public static final UUID CALIBRATION = UUID.fromString(HexUtil.formatString("FFFC"));
    public static final UUID PROTECTION = UUID.fromString(HexUtil.formatString("FFF9"));
    public static final UUID LED_ONE = UUID.fromString(HexUtil.formatString("FFF6"));
    public static final UUID LED_TWO = UUID.fromString(HexUtil.formatString("FFF7"));
    public static final UUID LED_PULSE = UUID.fromString(HexUtil.formatString("FFF8"));
    public static final UUID BATTERY_VOLTAGE = UUID.fromString(HexUtil.formatString("2A19"));
}
