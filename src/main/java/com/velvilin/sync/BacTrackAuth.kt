package com.velvilin.sync

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Checks the breathalyzer API key with the key-check service before the SDK is started. The
 * service's address is a setting: [endpoint], read from the JVM system property
 * `velvilin.keycheck.url` unless set here.
 */
object BacTrackAuth {
    sealed class Result {
        object Authorized : Result()
        data class Declined(val message: String) : Result()
        data class NetworkError(val message: String) : Result()
    }

    /**
     * Blank when the property is unset; verify then returns NetworkError without sending anything.
     */
    var endpoint: String = System.getProperty("velvilin.keycheck.url").orEmpty()

    private const val KEY_SDK_APPROVED = "bactrack_sdk_approved"

    /**
     * The callTimeout bounds the whole call, including connecting and reading, at 12 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Only an answer that accepts the key gives Authorized. Any other answer is a refusal and
     * carries the service's reason; no answer at all (no address set, or the service unreachable)
     * is a network error.
     */
    fun verify(apiKey: String): Result {
        if (endpoint.isBlank()) return Result.NetworkError("key check service not configured")
        return try {
            val request = Request.Builder()
                .url(endpoint)
                .post(JSONObject().put("api_key", apiKey).toString().toRequestBody("application/json".toMediaType()))
                .build()
            // execute() blocks, so call verify off the main thread. On the main thread Android
            // throws, and the catch below turns that into NetworkError.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // A body that is not JSON gives null here, so the refusal falls back to "HTTP
                // <code>".
                val json = runCatching { JSONObject(body) }.getOrNull()
                // Both a 2xx code and "authorized": true are required.
                if (response.isSuccessful && json?.optBoolean("authorized", false) == true) {
                    Result.Authorized
                } else {
                    Result.Declined(json?.optString("reason")?.takeIf { it.isNotBlank() } ?: "HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            Result.NetworkError(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Records that the SDK was started after the key check passed. */
    fun markSdkApproved(context: Context) {
        // Written to the same preferences file that TokenStore uses.
        context.getSharedPreferences(TokenStore.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SDK_APPROVED, true)
            .apply()
    }
}
