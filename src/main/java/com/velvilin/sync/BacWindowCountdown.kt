/*
 * Finds the next scheduled blow window in one fixed time zone and turns it into a countdown
 * string. Weekdays have a morning window from 06:00 to 10:00 and an evening window from 20:00 to
 * 22:00, and weekends have none. nextWindow builds candidate windows for today and tomorrow
 * through windowOn. It keeps the ones that are open or still ahead and picks the open one or the
 * nearest start, and formatCountdown renders that choice.
 */
package com.velvilin.sync

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object BacWindowCountdown {

    /**
     * The zone is used only for the default now, so an explicit now must already be local time in
     * this zone.
     */
    private val zone: ZoneId = ZoneId.of("America/Detroit")

    private val morningStart: LocalTime = LocalTime.of(6, 0)
    private val morningEnd: LocalTime = LocalTime.of(10, 0)
    private val eveningStart: LocalTime = LocalTime.of(20, 0)
    private val eveningEnd: LocalTime = LocalTime.of(22, 0)

    data class WindowInfo(
        val label: String,
        val startsAt: LocalDateTime,
        val endsAt: LocalDateTime,
        val inWindow: Boolean,
    )

    fun nextWindow(now: LocalDateTime = LocalDateTime.now(zone)): WindowInfo? {
        // On a weekend this returns null at once. On Friday at 23:00, both of today's windows have
        // passed and Saturday is skipped, so the result is also null.
        if (!blowRequired(now.dayOfWeek)) return null

        val candidates = mutableListOf<WindowInfo>()
        for (offset in 0..1) {
            val day = now.toLocalDate().plusDays(offset.toLong())
            if (!blowRequired(day.dayOfWeek)) continue
            candidates += windowOn(day, "morning", morningStart, morningEnd, now)
            candidates += windowOn(day, "evening", eveningStart, eveningEnd, now)
        }

        return candidates
            .filter { it.startsAt.isAfter(now) || it.inWindow }
            .minByOrNull { if (it.inWindow) 0L else ChronoUnit.SECONDS.between(now, it.startsAt) }
    }

    fun formatCountdown(now: LocalDateTime = LocalDateTime.now(zone)): String {
        val w = nextWindow(now) ?: return "No blow required today"
        if (w.inWindow) {
            // MINUTES.between truncates, so at 21:15:30 this shows 44m left.
            val left = ChronoUnit.MINUTES.between(now, w.endsAt).coerceAtLeast(0)
            return "${w.label.replaceFirstChar { it.uppercase() }} window open — ${left}m left"
        }
        // At 17:05 this gives 175 minutes, shown as "2h 55m (20:00)".
        val minutes = ChronoUnit.MINUTES.between(now, w.startsAt).coerceAtLeast(0)
        val h = minutes / 60
        val m = minutes % 60
        val eta = if (h > 0) "${h}h ${m}m" else "${m}m"
        return "Next ${w.label} blow in $eta (${w.startsAt.toLocalTime()})"
    }

    private fun blowRequired(day: DayOfWeek): Boolean = when (day) {
        DayOfWeek.SATURDAY, DayOfWeek.SUNDAY -> false
        else -> true
    }

    private fun windowOn(day: LocalDate, label: String, start: LocalTime, end: LocalTime, now: LocalDateTime): WindowInfo {
        val s = LocalDateTime.of(day, start)
        val e = LocalDateTime.of(day, end)
        // The start is inclusive and the end exclusive, so at exactly 10:00 the morning window is
        // already closed.
        val open = !now.isBefore(s) && now.isBefore(e)
        return WindowInfo(label, s, e, open)
    }
}
