/*
 * Byte values for message framing, one command, message types and status steps.
 */
package MiveVia.Constants;

public class ControlBytes
{
    public static final byte SERIAL_START_OF_MSG = 0x02;
    public static final byte SERIAL_END_OF_MSG = (byte)0xE0;

    public static final byte[] CMD_RESET_TIMEOUT = {0x01};


    /**
     * Values of 0x80 and above need a (byte) cast and read as negative in Java; for example, 0x81
     * is -127.
     */
    public static final byte MSG_STATUS = (byte)0x81;
    public static final byte MSG_ERROR = (byte)0x82;
    public static final byte MSG_ACK = (byte)0xA0;
    public static final byte MSG_USE_COUNT = (byte)0x85;

    public static final byte STATUS_BLOW_NOW = 0x02;
    public static final byte STATUS_KEEP_BLOWING = 0x03;
    public static final byte STATUS_ANALYZING = 0x04;
    public static final byte STATUS_FINISHED = 0x05;
    public static final byte STATUS_COUNTDOWN = 0x01;
}
