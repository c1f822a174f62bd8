/*
 * Runs SkynCallback.runSkynTest with handleSkynRecord overridden to count calls after the base
 * check passes. The base method throws AssertionError on a wrong record, and exactly one
 * calibration record must get through.
 */
package MiveVia.Skyn

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkynCallbackTest {
    @Test
    fun runSkynTestChecksTheSimulatedSyncRecords() {
        var checked = 0
        object : SkynCallback() {
            override fun handleSkynRecord(calibrationRecord: SkynRecords.CalibrationRecord) {
                super.handleSkynRecord(calibrationRecord) // throws AssertionError on wrong records
                checked++
            }
        }.runSkynTest()
        assertEquals(1, checked)
    }
}
