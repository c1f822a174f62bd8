/*
 * Single bytes and short byte sequences used in messages with the C6 device.
 */
package MiveVia.C6.Constants;

/**
 * Messages from breathalyzer
 */
public class C6Messages
{
    public static final byte startCode = 0x06;
    public static final byte stopCode = 0x09;

    public static final byte[] requestUseCount = {0x05, 0x0A};
    public static final byte[] sequenceB = {0x00, 0x01};
    public static final byte[] requestBatteryVoltage = {(byte)0x08};
    /**
     * Its two bytes equal startCode followed by stopCode.
     */
    public static final byte[] requestUnits = {(byte)0x06, (byte)0x09};
}
