/*
 * Holds single-byte command codes. Every literal here is 0x80 or higher, so the cast to byte
 * stores each one as a negative Java value.
 */
package MiveVia.Skyn.Constants;

public class SkynCommandCodes {

    // Command Codes
    public static final byte CMD_GET_STATUS = (byte) 0x80;
    public static final byte CMD_GET_RECORDS = (byte) 0x82;
    public static final byte CMD_ACK = (byte) 0x93;
    public static final byte CMD_NACK = (byte) 0x94;
    public static final byte CMD_SYNC = (byte) 0x97;
    public static final byte CMD_RESET = (byte) 0x85;
    public static final byte CMD_SET_TIME = (byte) 0x8B;
}
