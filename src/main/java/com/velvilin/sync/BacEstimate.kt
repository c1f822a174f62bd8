package com.velvilin.sync

import kotlin.math.roundToInt

/** Time until the BAC falls to zero, at the usual elimination rate of 0.015 %BAC per hour. */
object BacEstimate {

    private const val ELIMINATION_PER_HOUR = 0.015f

    /**
     * 0.08 gives 0.08 / 0.015 * 60 = 320 minutes, and a negative BAC gives 0.
     */
    fun timeToZeroMinutes(bac: Float): Int =
        (bac / ELIMINATION_PER_HOUR * 60f).roundToInt().coerceAtLeast(0)

    /** "2h 40m" or "40m"; blank when there is nothing to wait for. */
    fun formatTimeToZero(minutes: Int): String {
        if (minutes <= 0) return ""
        val h = minutes / 60
        val m = minutes % 60
        // 320 gives "5h 20m", and 40 gives "40m".
        return if (h > 0) "${h}h ${m}m" else "${m}m"
    }
}
