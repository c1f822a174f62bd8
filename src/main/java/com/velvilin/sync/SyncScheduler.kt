package com.velvilin.sync

import android.content.Context

object SyncScheduler {

    /** Starting a running service again only repeats its onStartCommand, which keeps one loop. */
    fun ensureServiceRunning(context: Context) {
        BacReminderService.start(context)
    }
}
