/*
 * Holds one descriptor UUID built from a short hex id through HexUtil.formatString.
 */
package MiveVia.MobileV2.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class DescriptorUuids {
    public static final UUID clientConfigUuid = UUID.fromString(HexUtil.formatString("2902"));
}
