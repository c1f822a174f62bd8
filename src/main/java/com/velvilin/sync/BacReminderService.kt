/*
 * Runs a foreground service that shows an ongoing, low-importance reminder notification and keeps
 * a coroutine loop running while the service lives. onCreate registers the notification channel
 * before onStartCommand builds a notification on it. onStartCommand then asks
 * ForegroundServices.promote to move the service to the foreground, and starts the loop only if
 * that returns true. The loop job is shared between onStartCommand, which launches it at most once
 * while it is active, and onDestroy, which cancels it.
 */
package com.velvilin.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BacReminderService : Service() {

    companion object {
        private const val CHANNEL_ID = "bac_reminders"
        private const val NOTIFICATION_ID = 4207

        // 30-minute poll interval.
        private const val POLL_MS = 1_800_000L

        fun start(context: Context) = ForegroundServices.startBacReminder(context)

        /**
         * stopService ends the service, and the system then calls onDestroy, which cancels the
         * loop.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, BacReminderService::class.java))
        }
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the whole scope, and
     * Dispatchers.Default keeps the loop off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var pollJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildNotification(getString(R.string.bac_reminder_text))
        // If promotion fails, START_NOT_STICKY tells the system not to recreate the service after
        // it is killed, and no loop is started.
        if (!ForegroundServices.promote(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        ) return START_NOT_STICKY

        // Repeated start commands find the job still active and reuse it. A null or finished job
        // leads to a new launch.
        if (pollJob?.isActive != true) {
            pollJob = scope.launch {
                // Only keeps the service alive; nothing is polled yet.
                while (isActive) {
                    delay(POLL_MS)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // start passes a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        pollJob?.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Creating a channel with an ID that already exists only updates its name and description, so
     * calling this on every onCreate is fine.
     */
    private fun ensureChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.bac_reminder_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { description = getString(R.string.bac_reminder_channel_description) }
        mgr.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild reuse the same PendingIntent
        // instead of creating a new one.
        val pending = PendingIntent.getActivity(
            this,
            0,
            Intent(this, BlowForJadeActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.bac_reminder_title))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentIntent(pending)
            .setOngoing(true)
            .build()
    }
}
