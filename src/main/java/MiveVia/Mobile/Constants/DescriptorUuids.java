/*
 * Holds a single descriptor UUID, built the same way as the characteristic UUIDs.
 */
package MiveVia.Mobile.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class DescriptorUuids
{
    public static final UUID clientConfigUuid = UUID.fromString(HexUtil.formatString("2902"));
}
