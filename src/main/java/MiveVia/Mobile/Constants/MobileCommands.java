/*
 * Raw command payloads: a one-byte blow-count request and a two-byte countdown start.
 */
package MiveVia.Mobile.Constants;

public class MobileCommands
{
    public static final byte[] requestBlowCount = {(byte) 117};
    public static final byte[] startCountdown = {(byte) 114, (byte) 3};
}
