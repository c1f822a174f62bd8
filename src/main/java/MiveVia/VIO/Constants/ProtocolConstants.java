/*
 * Framing bytes that MessageCodec places around each outgoing message body.
 */
package MiveVia.VIO.Constants;

public class ProtocolConstants {
    public static final byte headerMarker = 0x10;
    public static final byte protocolVersion = 0x02;
    public static final byte footerMarker = 0x17;
}
