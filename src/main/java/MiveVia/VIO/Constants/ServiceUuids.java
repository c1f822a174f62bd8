/*
 * UUIDs of the standard device information (0x180A) and battery (0x180F) services, and the vendor
 * service whose base the command and response characteristics share.
 */
package MiveVia.VIO.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class ServiceUuids {
  public static final UUID deviceInfoServiceUuid = UUID.fromString(HexUtil.formatString("180A"));
  public static final UUID batteryServiceUuid = UUID.fromString(HexUtil.formatString("180F"));
  public static final UUID vendorServiceUuid = UUID.fromString("CD06FD00-4AFF-11E3-8F96-0800200C9A66");
}
