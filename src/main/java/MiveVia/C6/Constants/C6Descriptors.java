/*
 * One descriptor UUID, built from the short code 2902 through HexUtil.formatString.
 */
package MiveVia.C6.Constants;

import MiveVia.Utilities.HexUtil;

import java.util.UUID;

public class C6Descriptors
{
    public static final UUID clientCharacteristicConfiguration = UUID.fromString(HexUtil.formatString("2902"));
}
