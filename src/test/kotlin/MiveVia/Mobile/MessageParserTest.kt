/*
 * Hands MessageParser whole packets and checks which BreathalyzerCallbacks calls each one makes
 * and the use count it keeps. A packet is 0x02, the command bytes, then 0xE0, and packets missing
 * either end must make no callbacks. The abort test depends on the blow countdown running in real
 * time, so it sleeps instead of idling a looper.
 */
package MiveVia.Mobile

import MiveVia.CallbackRecorder
import MiveVia.Constants.BACTrackDeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageParserTest {
    private val rec = CallbackRecorder()
    private val parser = MessageParser()

    /** Hands the parser one packet framed as STX, command, EOT. */
    private fun parse(vararg command: Int, type: BACTrackDeviceType = BACTrackDeviceType.BACTrackDeviceType_MOBILE) =
        parser.parsePacket(byteArrayOf(0x02) + ByteArray(command.size) { command[it].toByte() } + byteArrayOf(0xE0.toByte()), rec.callbacks, type)

    @Test
    fun statusPacketsReportStagesAndUseCount() {
        // The last two bytes 0x01, 0x2C give a use count of 300, high byte first.
        parse(0x81, 1, 0, 0, 7, 0x01, 0x2C)
        assertEquals(300, parser.useCount)
        parse(0x81, 2)
        // The blow stage is sent as a MOBILEV2 device, and its first progress value must be 0.8.
        parse(0x81, 3, 0, 0, 4, type = BACTrackDeviceType.BACTrackDeviceType_MOBILEV2)
        parse(0x81, 4)
        // Each packet lacks the 0x02 start, the 0xE0 end or both, and none may add a callback.
        for (malformed in listOf(byteArrayOf(0x00, 0x81.toByte(), 4, 0x00), byteArrayOf(0x00, 0x81.toByte(), 4, 0xE0.toByte()), byteArrayOf(0x02, 0x81.toByte(), 4, 0x00))) {
            parser.parsePacket(malformed, rec.callbacks, BACTrackDeviceType.BACTrackDeviceType_MOBILE) // STX or EOT missing
        }
        assertEquals(listOf("BACtrackCountdown", "BACtrackStart", "BACtrackBlow", "BACtrackAnalyzing"), rec.names())
        assertEquals(listOf<Any?>(7), rec.args("BACtrackCountdown"))
        assertEquals(0.8f, rec.args("BACtrackBlow")[0] as Float, 1e-6f)
    }

    @Test
    fun resultPacketGivesBacInTenThousandths() {
        // 0x01F4 is 500, and 500 ten-thousandths is 0.05.
        parse(0x81, 5, 0x01, 0xF4)
        assertEquals(listOf<Any?>(0.05f), rec.args("BACtrackResults"))
    }

    @Test
    fun abortPacketReportsErrorAndStopsBlowCountdown() {
        parse(0x81, 3)
        Thread.sleep(250)
        assertTrue(rec.args("BACtrackBlow").isNotEmpty())
        // No blow values arrive after the error, so the countdown has stopped.
        parse(0x82, 3)
        assertEquals(listOf<Any?>(3), rec.args("BACtrackError"))
        Thread.sleep(250)
        val stopped = rec.args("BACtrackBlow").size
        Thread.sleep(300)
        assertEquals(stopped, rec.args("BACtrackBlow").size)
    }
}
