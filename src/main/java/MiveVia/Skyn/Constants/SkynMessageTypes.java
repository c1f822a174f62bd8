/*
 * Lists message type bytes. Each constant's numeric suffix is the decimal value of its hex
 * literal: MSG_TYPE_19 is 0x13 and MSG_TYPE_12 is 0x0C. The constants are declared out of numeric
 * order.
 */
package MiveVia.Skyn.Constants;

public class SkynMessageTypes {

    public static final byte MSG_TYPE_0 = (byte) 0x00;
    public static final byte MSG_TYPE_1 = (byte) 0x01;
    public static final byte MSG_TYPE_2 = (byte) 0x02;
    public static final byte MSG_TYPE_19 = (byte) 0x13;
    public static final byte MSG_TYPE_20 = (byte) 0x14;
    public static final byte MSG_TYPE_21 = (byte) 0x15;
    public static final byte MSG_TYPE_22 = (byte) 0x16;
    public static final byte MSG_TYPE_23 = (byte) 0x17;
    public static final byte MSG_TYPE_5 = (byte) 0x05;
    public static final byte MSG_TYPE_7 = (byte) 0x07;
    public static final byte MSG_TYPE_12 = (byte) 0x0C;
    public static final byte MSG_TYPE_11 = (byte) 0x0B;
}
