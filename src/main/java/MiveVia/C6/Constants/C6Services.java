/*
 * Service UUIDs for the C6. Two are full 128-bit strings, and the device information service is
 * built from its short code through HexUtil.formatString.
 */
package MiveVia.C6.Constants;

import java.util.UUID;

import MiveVia.Utilities.HexUtil;

public class C6Services
{
    public static final UUID customService = UUID.fromString("d12eFFF0-1243-47a9-952c-f962382d49bb");
    public static final UUID vendorService = UUID.fromString("862BFFF0-7D59-4359-8B59-A96DB28BC679");
    public static final UUID deviceInformationService = UUID.fromString(HexUtil.formatString("180A"));
}
