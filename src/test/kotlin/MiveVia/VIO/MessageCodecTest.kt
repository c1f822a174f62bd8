/*
 * Tests how MessageCodec frames, validates and dispatches messages. buildMessage wraps a body into
 * a frame of fixed size, and inner() cuts from it the length, body and checksum that VioDevice
 * passes to isValidMessage and dispatchMessage. dispatchMessage turns each message into callbacks
 * and returns a status byte. Status messages also start a disconnect timer on the main looper, so
 * that test idles the shadow looper.
 */
package MiveVia.VIO

import MiveVia.CallbackRecorder
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MessageCodecTest {
    private val rec = CallbackRecorder()

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** The length, body and checksum of a frame, as VioDevice hands them to the codec. */
    private fun inner(vararg body: Int) = MessageCodec.buildMessage(bytes(*body)).copyOfRange(2, body.size + 4)

    @Test
    fun buildMessageFramesBodyWithLengthXorChecksumAndFooter() {
        // Layout: 0x10, 0x02, length 2, the body, checksum 0x81 xor 0x03 = 0x80, then 0x10, 0x17,
        // padded with zeros to 20 bytes.
        assertArrayEquals(bytes(0x10, 0x02, 0x02, 0x81, 0x03, 0x80, 0x10, 0x17) + ByteArray(12), MessageCodec.buildMessage(bytes(0x81, 0x03)))
    }

    @Test
    fun isValidMessageChecksLengthAndChecksum() {
        assertTrue(MessageCodec.isValidMessage(inner(0x83, 0x01, 0x00, 0x01, 0x2C)))
        assertFalse(MessageCodec.isValidMessage(bytes(0x04, 0x83, 0x01, 0x00, 0x01, 0x2C, 0xAA))) // length byte says 4, body is 5
        // A zeroed checksum byte must fail validation.
        assertFalse(MessageCodec.isValidMessage(inner(0x82, 0x05).also { it[it.size - 1] = 0 }))
        // Length 0 with a zero checksum still fails, so an empty body is refused.
        assertFalse(MessageCodec.isValidMessage(bytes(0x00, 0x00, 0x00)))
    }

    @Test
    fun statusMessagesReportTheTestStagesAndReturnTheActiveFlag() {
        // A countdown status returns 0x10 and reports a countdown of 3.
        assertEquals(0x10.toByte(), MessageCodec.dispatchMessage(inner(0x81, 0x11, 8, 0, 0), rec.callbacks))
        MessageCodec.dispatchMessage(inner(0x81, 0x02, 0, 0, 0), rec.callbacks)
        MessageCodec.dispatchMessage(inner(0x81, 0x03, 0, 0, 0), rec.callbacks)
        MessageCodec.dispatchMessage(inner(0x81, 0x04, 0, 0, 0), rec.callbacks)
        // A result status returns 0x80; bytes 0x10, 0x02 give 528, reported as 0.0528 after an
        // analyzing call.
        assertEquals(0x80.toByte(), MessageCodec.dispatchMessage(inner(0x81, 0x85, 0, 0x10, 0x02), rec.callbacks))
        // Every status message ends with a discardSkynRecords call.
        assertEquals(listOf("BACtrackCountdown", "discardSkynRecords", "BACtrackStart", "discardSkynRecords",
            "BACtrackBlow", "discardSkynRecords", "BACtrackAnalyzing", "discardSkynRecords",
            "BACtrackAnalyzing", "BACtrackResults", "discardSkynRecords"), rec.names())
        assertEquals(listOf<Any?>(3), rec.args("BACtrackCountdown"))
        assertEquals(0.0528f, rec.args("BACtrackResults")[0] as Float, 1e-6f)
    }

    @Test
    fun silenceAfterAStatusUpdateReportsDisconnected() {
        val looper = shadowOf(Looper.getMainLooper())
        MessageCodec.dispatchMessage(inner(0x81, 0x00, 0, 0, 0), rec.callbacks)
        looper.idleFor(Duration.ofMillis(4900))
        // Disconnected fires only 5000 ms after the latest status: 4900 ms after the reset nothing
        // has fired, and 5100 ms after it there is one call.
        MessageCodec.dispatchMessage(inner(0x81, 0x00, 0, 0, 0), rec.callbacks) // a new update restarts the wait
        looper.idleFor(Duration.ofMillis(4900))
        assertEquals(0, rec.args("BACtrackDisconnected").size)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(1, rec.args("BACtrackDisconnected").size)
    }

    @Test
    fun errorAndUseCountMessagesAreDispatched() {
        assertEquals(0x0F.toByte(), MessageCodec.dispatchMessage(inner(0x82, 0x05), rec.callbacks))
        // An error message and an empty message both return 0x0F.
        assertEquals(0x0F.toByte(), MessageCodec.dispatchMessage(bytes(0x00, 0x00, 0x00), rec.callbacks)) // no body
        // 0x01, 0x2C is a use count of 300.
        MessageCodec.dispatchMessage(inner(0x83, 0x01, 0x00, 0x01, 0x2C), rec.callbacks)
        MessageCodec.dispatchMessage(inner(0x7F, 0x01), rec.callbacks) // unknown command
        assertEquals(listOf<Any?>(5), rec.args("BACtrackError"))
        assertEquals(listOf<Any?>(300), rec.args("BACtrackUseCount"))
        // Only the error and use-count calls are recorded; the empty and unknown messages add
        // none.
        assertEquals(2, rec.calls.size)
    }
}
