/*
 * Converts byte arrays to uppercase hex text, two digits per byte. It also builds 128-bit UUID
 * strings by inserting a short key into a fixed template.
 */
package MiveVia.Utilities;

public class HexUtil {

    protected static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Every byte becomes two uppercase digits with no separator, so {0x0A, (byte) 0xFF} gives
     * "0AFF". An empty array gives "" and a null array throws NullPointerException.
     */
    public static String toHex(final byte[] value) {
        if (value.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length-1; i++) {
            sb.append(String.format("%02X", value[i]));
        }
        return sb.append(String.format("%02X", value[value.length - 1])).toString();
    }

    public static String toSpacedHex(final byte[] value) {
        if (value.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length-1; i++) {
            sb.append(String.format("%02X", value[i]));
            // A space follows every fifth byte except the last, because the last byte is appended
            // after the loop. Six bytes print as "0102030405 06" and five as "0102030405".
            if ((i+1)%5 == 0) sb.append(" ");
        }
        return sb.append(String.format("%02X", value[value.length - 1])).toString();

    }

    /**
     * The key must be valid hex for UUID.fromString to parse the result. For example, "2902" gives
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    public static String formatString(final String key) {
        return String.format("0000%s-0000-1000-8000-00805f9b34fb", key);
    }
}
