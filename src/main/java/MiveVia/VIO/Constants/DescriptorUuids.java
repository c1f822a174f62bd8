/*
 * Holds the UUID of the standard client characteristic configuration descriptor, 0x2902.
 */
package MiveVia.VIO.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class DescriptorUuids {
  public static final UUID clientConfigDescriptorUuid = UUID.fromString(HexUtil.formatString("2902"));
}
