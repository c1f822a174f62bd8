package com.velvilin.sync

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.phoneIsReady
import stubs.KeyCheckServer
import stubs.SyncServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val keyCheck = KeyCheckServer().start()
    private val server = SyncServer("jwt-good").start()

    @After
    fun stop() {
        // The endpoint is set on BacTrackAuth itself, not on this test instance, so it is reset
        // after every test.
        BacTrackAuth.endpoint = ""
        keyCheck.stop()
        server.stop()
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.view(id: Int) = findViewById<View>(id)
    private val MainActivity.status get() = text(R.id.blowStatusText)

    @Test
    fun unconfiguredShowsTheHintAndItsButtonsDoNothing() {
        val main = launch()
        assertEquals(View.VISIBLE, main.view(R.id.configHintText).visibility)
        val required = main.getString(R.string.blow_jwt_required)
        assertEquals(required, main.status)
        // performClick returns false when no click listener ran, so none of the four buttons
        // reacts without settings, and the status stays the same.
        for (id in listOf(R.id.blowConnectButton, R.id.blowRetryButton, R.id.blowStartButton, R.id.blowPostButton)) {
            assertFalse(main.view(id).performClick())
        }
        assertEquals(required, main.status)
        // Nor is any service started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    @Test
    fun refusedKeyCheckShowsTheReasonAndRetryChecksAgain() {
        val store = configure(server.baseUrl, "jwt-good", "key-abcd")
        BacTrackAuth.endpoint = keyCheck.url
        phoneIsReady()
        val main = launch()
        val retry = main.view(R.id.blowRetryButton)
        val declined = main.getString(R.string.blow_api_declined, "API key ending in 'abcd' is not recognised")
        settle { retry.visibility == View.VISIBLE }
        assertEquals(declined, main.status)
        assertFalse(main.view(R.id.blowConnectButton).isEnabled)

        // Retry checks again with the key stored now, so the reason changes to 'efgh' and Retry
        // stays visible.
        store.bactrackApiKey = "key-efgh"
        retry.performClick()
        val again = main.getString(R.string.blow_api_declined, "API key ending in 'efgh' is not recognised")
        settle { main.status == again }
        assertEquals(again, main.status)
        assertEquals(View.VISIBLE, retry.visibility)
    }

    @Test
    fun settingsSavesAndMainActivityThenReadsThem() {
        BacTrackAuth.endpoint = keyCheck.url
        phoneIsReady()
        val main = launch()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        // The menu item starts SettingsActivity, which is built here from that same started
        // intent.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settings.findViewById<EditText>(R.id.settingsBaseUrl).setText(server.baseUrl)
        settings.findViewById<EditText>(R.id.settingsJwt).setText("jwt-good")
        settings.findViewById<EditText>(R.id.settingsApiKey).setText("saved-wxyz")
        settings.findViewById<Button>(R.id.settingsSaveButton).performClick()
        assertTrue(settings.isFinishing)

        val again = launch()
        // A fresh MainActivity reads the saved values: the hint is gone, and the refusal names
        // 'wxyz', the tail of the saved key.
        settle { again.view(R.id.blowRetryButton).visibility == View.VISIBLE }
        assertEquals(View.GONE, again.view(R.id.configHintText).visibility)
        assertEquals(again.getString(R.string.blow_api_declined, "API key ending in 'wxyz' is not recognised"), again.status)
    }

    @Test
    fun countdownShowsTheNextBlowWindow() {
        // The time is taken in America/Detroit before and after launch, and the shown text must
        // match one of the two, which allows for a minute boundary passing during launch.
        val now = { BacWindowCountdown.formatCountdown(LocalDateTime.now(ZoneId.of("America/Detroit"))) }
        val before = now()
        val text = launch().text(R.id.countdownText)
        assertTrue(text.isNotEmpty())
        assertTrue(text, text == before || text == now())
    }

    // Behind the licence check: the library's events are handed to the activity as BacTrackManager would.

    @Test
    fun connectedEnablesStart() {
        configure(server.baseUrl, "jwt-good")
        val main = launch()
        val start = main.view(R.id.blowStartButton)
        assertFalse(start.isEnabled)
        // A connection names the device, here "C8", and enables Start.
        main.onConnected("C8")
        assertTrue(start.isEnabled)
        assertEquals(main.getString(R.string.blow_ready, "C8"), main.status)
        start.performClick()
        assertFalse(start.isEnabled)
        assertEquals(main.getString(R.string.blow_starting), main.status)
    }

    @Test
    fun aTestShowsTheResultAndTimeToSoberAndPostsTheReading() {
        configure(server.baseUrl, "jwt-good")
        val main = launch()
        main.onConnected("C8")
        main.onCountdown(3)
        assertEquals(main.getString(R.string.blow_countdown, 3), main.status)
        main.onBlowStart()
        main.onBlowProgress(0.5f)
        main.onAnalyzing()
        main.onResults(0.05f, "10008642")
        assertEquals(main.getString(R.string.companion_bac_large, 0.05f), main.text(R.id.blowResultText))
        // The time to sober is shown at once, before any post answers, and matches 0.05 / 0.015 *
        // 60 = 200 minutes.
        assertEquals("3h 20m", main.text(R.id.blowSoberText))
        assertEquals(View.VISIBLE, main.view(R.id.blowSoberText).visibility)

        settle { main.status == main.getString(R.string.companion_posted_ok) }
        assertEquals(main.getString(R.string.companion_posted_ok), main.status)
        assertEquals(1, server.readings.size)
        assertEquals(0.05, server.readings[0].getDouble("bac_percent"), 1e-6)
        assertEquals("10008642", server.readings[0].getString("serial"))
        // After a successful post the Post button stays gone.
        assertEquals(View.GONE, main.view(R.id.blowPostButton).visibility)
    }

    @Test
    fun aFailedPostShowsThePostButtonAndARetryPostsItOnce() {
        val store = configure(server.baseUrl, "jwt-stale")
        val main = launch()
        val post = main.view(R.id.blowPostButton)
        main.onResults(0.05f, null)
        // With "jwt-stale" the server answers 401 and keeps nothing, and the Post button appears
        // for a retry.
        val failed = main.getString(R.string.blow_post_failed, 401, """{"error":"unauthorized"}""")
        settle { main.status == failed }
        assertEquals(failed, main.status)
        assertEquals(View.VISIBLE, post.visibility)
        assertTrue(server.readings.isEmpty())

        store.jwt = "jwt-good"
        // The retry posts the same reading with the token stored now. Once it succeeds the button
        // hides, and a second click adds no reading.
        post.performClick()
        settle { post.visibility == View.GONE }
        val posted = main.getString(R.string.companion_posted_ok)
        assertEquals(posted, main.status)
        post.performClick()
        assertEquals(posted, main.status)
        assertEquals(1, server.readings.size)
    }

    @Test
    fun aResultThatArrivesWhileTheLastPostRunsIsPostedAfterIt() {
        configure(server.baseUrl, "jwt-good")
        val main = launch()
        main.onBlowStart()
        main.onResults(0.05f, null) // its post is still on the way when the next blow ends
        main.onBlowStart()
        main.onResults(0.08f, null)
        // Both readings reach the server in the order they were taken, and the status ends on a
        // successful post.
        settle { server.readings.size == 2 && main.status == main.getString(R.string.companion_posted_ok) }
        assertEquals(listOf(0.05, 0.08), server.readings.map { it.getDouble("bac_percent") })
    }
}
