/*
 * Frames outgoing command bodies into fixed 20-byte packets and parses incoming packets, which
 * arrive as a length byte, a body and a trailing checksum byte. isValidMessage checks length and
 * checksum, while dispatchMessage does neither; dispatchMessage strips the frame and routes on the
 * body's first byte to status, error or use-count handling, all reporting through
 * BreathalyzerCallbacks. Status handling shares one static main-thread Handler holding an
 * inactivity timeout that each update cancels or re-arms; when it fires, the device is reported
 * disconnected.
 */
package MiveVia.VIO;

import MiveVia.API.BreathalyzerCallbacks;
import MiveVia.Utilities.HexUtil;
import MiveVia.VIO.Constants.ProtocolConstants;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MessageCodec {

    private static final String loggingTag = "Messaging_VIO";

    /**
     * The body is followed by its checksum, 0x10 and the footer, and the rest is zero padding; a
     * body over 14 bytes overflows the buffer and throws. Example: body 01 02 gives 10 02 02 01 02
     * 01 10 17 followed by twelve zeros.
     */
    public static byte[] buildMessage(byte[] body) {
        ByteBuffer writeBuf = ByteBuffer.wrap( new byte[20] ); // all zeros

        writeBuf.put( ProtocolConstants.headerMarker );
        writeBuf.put( ProtocolConstants.protocolVersion );
        writeBuf.put( (byte)body.length );
        writeBuf.put( body );
        writeBuf.put( checksum(body) );
        // the footer starts with the same marker byte as the header
        writeBuf.put( ProtocolConstants.headerMarker );
        writeBuf.put( ProtocolConstants.footerMarker );

        return writeBuf.array();
    }

    /**
     * XORs the body length with every body byte, so an empty body yields 0, and body 01 02 yields
     * 2^1^2 = 1.
     */
    private static byte checksum( byte[] body ) {
        byte cSum = (byte)body.length;
        for( byte b : body ) {
            cSum ^= b;
        }
        return cSum;
    }

    /**
     * Drops the leading length byte and the trailing checksum byte; input of three bytes or fewer
     * yields an empty body instead of throwing.
     */
    private static byte[] extractBody(byte[] rawBytes ) {
        byte[] body = new byte[]{};
        if( rawBytes.length > 3 ) {
            body = Arrays.copyOfRange(rawBytes, 1, rawBytes.length - 1);
        }
        return body;
    }

    /**
     * Returns 0x0F unless a status message supplies its active flag.
     */
    public static byte dispatchMessage( byte[] rawBytes, BreathalyzerCallbacks callbacks ) {
        byte[] body = extractBody(rawBytes);
        Log.d(loggingTag, String.format("doCallbacksForMessageData Body: %s", HexUtil.toSpacedHex(body)));

        if( body.length == 0 ) {
            Log.d(loggingTag, "Empty message body");
            return 0x0F;
        }

        // body[0] is sign-extended when widened to int, so the cases cast to byte: 0x81 arrives as
        // -127 and matches (byte)0x81.
        int cmd = body[0];

        switch( cmd ) {

            case (byte)0x81:
                return handleStatus(body, callbacks);

            case (byte)0x82:
                // Handle Error
                if( body.length < 2 ) {
                    Log.d(loggingTag, String.format("Error message too short: %s", HexUtil.toSpacedHex(body)));
                    break;
                }
                callbacks.BACtrackError(body[1]);
                break;

            case (byte)0x83:
                // Handle Device UseCount
                handleUseCount(body, callbacks);
                break;

            default:
                Log.d(loggingTag, String.format("Unknown message command: %s", HexUtil.toSpacedHex(body)));
                break;
        }

        return 0x0F;

    }

    public static void handleUseCount(byte[] body, BreathalyzerCallbacks callbacks) {
        // Needs at least four bytes because both handled codes read body[3]; other codes are
        // ignored.
        if( body.length <= 3 ) {
            Log.d(loggingTag, String.format("Use count message too short: %s", HexUtil.toSpacedHex(body)));
            return;
        }

        int code = body[1];
        byte limit = body[2];

        switch( code ) {
            case (byte)0x01:
                if( body.length <= 4 ) {
                    Log.d(loggingTag, String.format("Use count message too short: %s", HexUtil.toSpacedHex(body)));
                    break;
                }
                // Big-endian 16-bit count: bytes 01 2C give 256 + 44 = 300.
                int data = 256 * (0x000000FF & body[3]) + (0x000000FF & body[4]);

                callbacks.BACtrackUseCount(data);
                break;

            case (byte)0x10:
                callbacks.sendSkynCommand(body[3]);
                break;
        }
    }

    static Handler handler;

    /**
     * Created lazily on the main looper and reused by every status call, so the timeout always
     * sits on one queue; removeCallbacksAndMessages(null) clears everything pending there.
     */
    public static Handler getHandler() {
        if( handler == null ) {
            Log.d( "Messaging_VIO", "creating new handler");
            handler = new Handler( Looper.getMainLooper());
        }
        return handler;
    }

    public static byte handleStatus(byte[] body, final BreathalyzerCallbacks callbacks) {
        // Five bytes are needed: command, code/flag byte, countdown byte and two data bytes.
        if( body.length < 5 ) {
            Log.e("Messaging_VIO", String.format("Status message too short: %s", HexUtil.toSpacedHex(body)));
            return 0x0F;
        }

        // data[1]: cmdCode and isActiveFlag
        byte cmdCode = (byte)(body[1] & 0x0F);
        // The high nibble stays in place, so body[1] = 0x13 gives cmdCode 3 and flag 0x10, which
        // is what the caller receives.
        byte isActiveFlag = (byte)(body[1] & 0xF0);

        byte countdownStatus = body[2];

        byte[] statusData = Arrays.copyOfRange(body, 3, 5);

        final Runnable noStatusUpdateReceivedTimeout = new Runnable() {
                @Override
                public void run() {
                    Log.d("Messaging_VIO", "bactrack status update not received in too long, setting as disconnected");
                    callbacks.BACtrackDisconnected();
                }
            };

        final Handler handler = getHandler();

        switch (cmdCode) {
            // Cancelling before re-posting keeps at most one timeout queued, so disconnection is
            // reported only after 5 seconds without a status update.
            case 0:
                Log.d( "Messaging_VIO", "Status update!");
                // get rid of the timeout handler, we have to reset it anyway
                handler.removeCallbacksAndMessages(null);

                callbacks.startSkynSession();

                // set a callback which will be fired if we do not recieve another message in a long while
                handler.postDelayed(noStatusUpdateReceivedTimeout, 5000);
                return isActiveFlag;


            case 1:
                // blow countdown update
                // stop the current timeout
                handler.removeCallbacksAndMessages(null);

                // Integer division of the signed countdown byte: 8 gives (8 + 1) / 3 = 3, and 0
                // gives 0. No new timeout is armed here.
                int count = (countdownStatus + 1) / 3;
                callbacks.BACtrackCountdown(count);

                // Only cases 1 and 2 break out to discard records before returning the flag.
                break;

            case 2:
                // sample start
                callbacks.BACtrackStart();
                break;

            case 3:
                callbacks.BACtrackBlow(0.0f);
                callbacks.discardSkynRecords();

                // stop the current timeout
                // set a timeout for if we do not receive the results in a long while
                handler.removeCallbacksAndMessages(null);
                // A longer 10-second wait covers the blow and analysis phases.
                handler.postDelayed(noStatusUpdateReceivedTimeout, 10000);
                return isActiveFlag;

            case 4:
                callbacks.BACtrackAnalyzing();
                callbacks.discardSkynRecords();

                // set a timeout for if we do not receive the results in a long while
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(noStatusUpdateReceivedTimeout, 10000);
                return isActiveFlag;

            case 5:
                // new alcohol reading has been submitted
                // stop the current timeout
                handler.removeCallbacksAndMessages(null);

                callbacks.BACtrackAnalyzing();

                // Little-endian, unlike the use count: data bytes 2C 01 give 300, reported as
                // 0.03.
                int results = 256 * (0x000000FF & statusData[1]) + (0x000000FF & statusData[0]);
                float acl = (float)results / 10000.0f;

                callbacks.BACtrackResults(acl);
                callbacks.discardSkynRecords();

                // stop the current timeout
                handler.removeCallbacksAndMessages(null);

                return isActiveFlag;

            default:
                Log.e("Messaging_VIO", "Unknown status response!");
                return isActiveFlag;
        }
        callbacks.discardSkynRecords();
        return isActiveFlag;
    }

    /**
     * The empty-body check comes first so data[0] and the last byte are read only when a body
     * exists. Example: 02 01 02 01 has body 01 02, length 2 and checksum 1, so it is valid.
     */
    public static boolean isValidMessage(byte[] data) {
        byte[] body = extractBody(data);

        String error = null;

        if( body.length == 0 ) {
            error = String.format("Invalid body length! %d", body.length);
        } else if( body.length != data[0] ) {
            error = String.format("Body length mismatch! %d, %d", body.length, data[0]);
        } else if( checksum(body) == data[data.length - 1] ) {
            return true;
        } else {
            error = String.format("Invalid checksum! %d", data[data.length - 1]);
        }

        Log.d(loggingTag, error);
        return false;
    }
}
