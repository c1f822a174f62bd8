/*
 * Holds two constant command byte sequences, one byte and two bytes long.
 */
package MiveVia.MobileV2.Constants;

public class CommandBytes {
    public static final byte[] requestBlowCount = { (byte) 0x75 };
    public static final byte[] startCountdown = { (byte) 0x72, (byte) 0x03 };
}
