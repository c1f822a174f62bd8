package MiveVia.VIO.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class CharacteristicUuids {
  /**
   * Standard Bluetooth assigned 16-bit numbers are expanded to full UUIDs by the formatter.
   */
  public static final UUID batteryLevelUuid = UUID.fromString(HexUtil.formatString("2A19"));
  public static final UUID firmwareRevisionUuid = UUID.fromString(HexUtil.formatString("2A26"));
  /**
   * Replies arrive on this notify characteristic and commands are written to the one below; both
   * share the vendor service's base UUID.
   */
  public static final UUID responseNotifyUuid = UUID.fromString("CD06FD04-4AFF-11E3-8F96-0800200C9A66");
  public static final UUID commandWriteUuid = UUID.fromString("CD06FD03-4AFF-11E3-8F96-0800200C9A66");
}
