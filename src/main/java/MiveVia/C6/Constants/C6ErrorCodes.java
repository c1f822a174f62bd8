/*
 * Byte codes for C6 error conditions. Values 7 to 11 and blowError equal the matching constants in
 * Errors.
 */
package MiveVia.C6.Constants;

public class C6ErrorCodes
{
    public static final byte comError = 0x07;
    public static final byte inflowError = 0x08;
    public static final byte solenoidError = 0x09;
    public static final byte maxBacExceededError = 0x0A;
    public static final byte unknownError = 0x0B;
    /**
     * Codes 12, 14 and 15 have only numbered names; 13 has no constant.
     */
    public static final byte errorCode12 = 12;
    public static final byte errorCode14 = 14;
    public static final byte errorCode15 = 15;
    public static final byte blowError = 2;

}
