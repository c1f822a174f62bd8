package com.velvilin.sync

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat

object ForegroundServices {

    fun startBacReminder(context: Context) {
        // A service started this way must call promote soon, as Android expects it to enter the
        // foreground promptly.
        ContextCompat.startForegroundService(context, Intent(context, BacReminderService::class.java))
    }

    /**
     * Puts the service in the foreground with its notification. Returns false when the system
     * refuses, for example when a foreground start is not allowed from the background.
     */
    fun promote(service: Service, id: Int, notification: Notification, type: Int): Boolean {
        return try {
            // The overload with a type exists from API 29; below that the type is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                service.startForeground(id, notification, type)
            } else {
                service.startForeground(id, notification)
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
