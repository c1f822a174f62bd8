/*
 * Same descriptor UUID as C6Descriptors, built from the same short code.
 */
package MiveVia.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class Descriptors
{
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString(HexUtil.formatString("2902"));
}
