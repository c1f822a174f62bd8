/*
 * Defines seven characteristic UUIDs: three built from short hex ids through HexUtil.formatString,
 * and four parsed from full strings that differ only in their first group.
 */
package MiveVia.MobileV2.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class GattUuids {
    // Placeholder values of this project's own, not the device's real UUIDs.
    public static final UUID firmwareVersionUuid = UUID.fromString(HexUtil.formatString("7A01"));
    public static final UUID batteryLevelUuid = UUID.fromString(HexUtil.formatString("7A02"));
    public static final UUID serialNumberUuid = UUID.fromString(HexUtil.formatString("7A03"));
    /**
     * These full 128-bit strings are parsed as given, so a malformed one would make
     * UUID.fromString throw during class initialization.
     */
    public static final UUID ledUuid = UUID.fromString("7a000004-5656-4000-8000-56454c56494c");
    public static final UUID firmwareUuid = UUID.fromString("7a000005-5656-4000-8000-56454c56494c");
    public static final UUID writeUuid = UUID.fromString("7a000006-5656-4000-8000-56454c56494c");
    public static final UUID notifyUuid = UUID.fromString("7a000007-5656-4000-8000-56454c56494c");

}
