package MiveVia.MobileV2.Constants;

public class CommandBytes {
    public static final byte[] pingCommand = { (byte) 0x75 };
    public static final byte[] ledCommand = { (byte) 0x72, (byte) 0x03 };
}
