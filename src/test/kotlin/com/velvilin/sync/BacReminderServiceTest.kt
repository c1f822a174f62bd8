/*
 * Checks that SyncScheduler.ensureServiceRunning starts BacReminderService and that the service,
 * once created and started, posts an ongoing foreground notification whose tap opens
 * BlowForJadeActivity.
 */
package com.velvilin.sync

import android.app.Notification
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BacReminderServiceTest {
    @Test
    fun schedulerStartsTheReminderWhoseOngoingNotificationOpensBlowForJade() {
        val app = RuntimeEnvironment.getApplication()
        SyncScheduler.ensureServiceRunning(app)
        // Reads the start intent from the shadow application and hands it to the service
        // controller.
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, BacReminderService::class.java), started.component)

        val controller = Robolectric.buildService(BacReminderService::class.java, started).create().startCommand(0, 1)
        // destroy runs in finally so the started service is torn down even when an assertion
        // fails.
        try {
            val notification = shadowOf(controller.get()).lastForegroundNotification
            assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
            val tap = shadowOf(notification.contentIntent)
            assertTrue(tap.isActivityIntent)
            assertEquals(ComponentName(app, BlowForJadeActivity::class.java), tap.savedIntent.component)
        } finally {
            controller.destroy()
        }
    }
}
