package com.velvilin.sync

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, with short real sleeps for work on Dispatchers.IO, until [done] or 10 s. */
fun settle(done: () -> Boolean) {
    // The loop gives up after 10 s without failing, so callers assert afterwards.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Work on Dispatchers.IO runs on real threads, so real time has to pass.
        Thread.sleep(20)
    }
}

/** Stores the settings the screens read. */
fun configure(baseUrl: String, jwt: String, apiKey: String = "key-abcd") = TokenStore(RuntimeEnvironment.getApplication()).apply {
    this.baseUrl = baseUrl
    this.jwt = jwt
    bactrackApiKey = apiKey
}
