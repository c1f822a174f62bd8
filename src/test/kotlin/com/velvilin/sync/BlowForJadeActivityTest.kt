/*
 * Tests BlowForJadeActivity against a SyncServer that is started for each test on a free loopback
 * port and accepts only "jwt-good". One test retries a failed post by hand after the activity is
 * recreated. The other checks that a second result is posted after the first. settle pumps the
 * main looper until the background posts show on screen.
 */
package com.velvilin.sync

import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.SyncServer

@RunWith(RobolectricTestRunner::class)
class BlowForJadeActivityTest {
    private val server = SyncServer("jwt-good").start()

    @After
    fun stop() = server.stop()

    @Test
    fun keepsItsReadingAcrossRecreationAndShowsTheServersTier() {
        val store = configure(server.baseUrl, "jwt-stale")
        val controller = Robolectric.buildActivity(BlowForJadeActivity::class.java).setup()
        val first = controller.get()
        first.onBlowStart()
        first.onResults(0.09f, "10008642")
        // The stored "jwt-stale" makes the server answer 401 with {"error":"unauthorized"}, and
        // the status text shows both.
        val failed = first.getString(R.string.blow_post_failed, 401, """{"error":"unauthorized"}""")
        settle { first.findViewById<TextView>(R.id.blowStatusText).text.toString() == failed }
        assertEquals(failed, first.findViewById<TextView>(R.id.blowStatusText).text.toString())

        // The token is changed before recreation, so the post from the new instance sends the
        // token the server accepts.
        store.jwt = "jwt-good"
        val again = controller.recreate().get()
        assertNotSame(first, again)
        val post = again.findViewById<View>(R.id.blowPostButton)
        assertEquals(View.VISIBLE, post.visibility)
        post.performClick()
        val status = again.findViewById<TextView>(R.id.blowStatusText)
        // The server gives 0.09 / 0.015 * 60 = 360 minutes, shown as 6h 0m, and puts 0.09 in the
        // over_limit tier.
        val posted = again.getString(R.string.blow_posted_detail, "over_limit", "6h 0m")
        settle { status.text.toString() == posted }
        assertEquals(posted, status.text.toString())
        assertEquals(1, server.readings.size)
        assertEquals(0.09, server.readings[0].getDouble("bac_percent"), 1e-6)
        assertEquals("10008642", server.readings[0].getString("serial"))
    }

    @Test
    fun aResultThatArrivesWhileTheLastPostRunsIsPostedAfterIt() {
        configure(server.baseUrl, "jwt-good")
        val activity = Robolectric.buildActivity(BlowForJadeActivity::class.java).setup().get()
        activity.onBlowStart()
        activity.onResults(0.05f, null) // its post is still on the way when the next blow ends
        activity.onBlowStart()
        activity.onResults(0.08f, null)
        // 0.08 gives 320 minutes, shown as 5h 20m, so the final status must reflect the second
        // reading and not the first.
        val posted = activity.getString(R.string.blow_posted_detail, "over_limit", "5h 20m")
        settle { server.readings.size == 2 && activity.findViewById<TextView>(R.id.blowStatusText).text.toString() == posted }
        assertEquals(listOf(0.05, 0.08), server.readings.map { it.getDouble("bac_percent") })
    }
}
