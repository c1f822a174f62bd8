/*
 * Byte sequences for two outgoing messages, one of two bytes and one of a single byte.
 */
package MiveVia.Constants;

public class Messages
{
    public static final byte[] START_COUNTDOWN = {(byte)0x72, 0x03};
    public static final byte[] REQUEST_BLOW_COUNT = {(byte)0x75};
}
