package com.velvilin.sync

import android.content.Context
import android.content.SharedPreferences

/** The sync server's base URL, the JWT and the breathalyzer API key, kept in the app's preferences. */
class TokenStore(context: Context) {

    /**
     * The application context is held, so keeping a store does not keep an activity alive.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Reads give an empty string, never null, when nothing is stored.
     */
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_BASE_URL, value).apply()

    var jwt: String
        get() = prefs.getString(KEY_JWT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_JWT, value).apply()

    var bactrackApiKey: String
        get() = prefs.getString(KEY_BACTRACK_API_KEY, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_BACTRACK_API_KEY, value).apply()

    /** Posting needs both the server address and the JWT; the API key is checked on its own. */
    fun configured(): Boolean = baseUrl.isNotBlank() && jwt.isNotBlank()

    companion object {
        // Internal so other code in the module can open the same preferences file.
        internal const val PREFS_NAME = "velvilin_sync"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_JWT = "jwt"
        private const val KEY_BACTRACK_API_KEY = "bactrack_api_key"
    }
}
