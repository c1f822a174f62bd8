/*
 * Device error codes 1 through 11, one per constant. Codes 2 and 7 to 11 match the C6ErrorCodes
 * constants.
 */
package MiveVia.Constants;

/**
 * These are errors coming from the breathalyzer
 * @hide
 */
public class Errors
{
    /**
     * The values are consecutive, so each byte from 1 to 11 maps to exactly one constant; other
     * bytes have no name here.
     */
    public static final byte ERROR_TIME_OUT = 0x01;
    public static final byte ERROR_BLOW_ERROR = 0x02;
    public static final byte ERROR_OUT_OF_TEMPERATURE = 0x03;
    public static final byte ERROR_LOW_BATTERY = 0x04;
    public static final byte ERROR_CALIBRATION_FAIL = 0x05;
    public static final byte ERROR_NOT_CALIBRATED = 0x06;
    public static final byte ERROR_COM_ERROR = 0x07;
    public static final byte ERROR_INFLOW_ERROR = 0x08;
    public static final byte ERROR_SOLENOID_ERROR = 0x09;
    public static final byte ERROR_MAX_BAC_EXCEEDED_ERROR = 0x0A;
    public static final byte ERROR_UNKNOWN_ERROR = 0x0B;
}
