/*
 * Holds one descriptor UUID, built by expanding a four-digit key through HexUtil.formatString.
 */
package MiveVia.Skyn.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class DescriptorUuids {

    // UUIDs (Descriptors)
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString(HexUtil.formatString("2902"));
}
