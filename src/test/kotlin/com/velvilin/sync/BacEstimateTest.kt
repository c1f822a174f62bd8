/*
 * Checks BacEstimate's time to zero at 0.015 per hour and its label. 0.04 takes 0.04 / 0.015 h,
 * which is 160 minutes, shown as "2h 40m"; zero gives 0 minutes and a blank label.
 */
package com.velvilin.sync

import org.junit.Assert.assertEquals
import org.junit.Test

class BacEstimateTest {
    @Test
    fun eliminatesPointZeroOneFivePerHour() {
        assertEquals(160, BacEstimate.timeToZeroMinutes(0.04f))
        assertEquals(40, BacEstimate.timeToZeroMinutes(0.01f))
        assertEquals(0, BacEstimate.timeToZeroMinutes(0f))
    }

    @Test
    fun labelIsHoursAndMinutesOrBlank() {
        assertEquals("2h 40m", BacEstimate.formatTimeToZero(160))
        assertEquals("40m", BacEstimate.formatTimeToZero(40))
        assertEquals("", BacEstimate.formatTimeToZero(0))
    }
}
