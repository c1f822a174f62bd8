package com.velvilin.sync

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Posts BAC readings to the user's sync server, authenticated with the JWT. */
class SyncApiClient(
    private val baseUrl: String,
    private val jwt: String,
    @Suppress("UNUSED_PARAMETER") store: TokenStore,
) {
    companion object {
        private const val BAC_READINGS_PATH = "/api/bac-readings"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * One client is shared by every instance.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()

        /** A null serial is left out of the payload. */
        fun buildBacPayload(
            bacPercent: Float,
            serial: String?,
            measuredAtIso: String,
            timeToZeroMinutes: Int,
            consensusBacPercent: Float,
        ): JSONObject = JSONObject()
            .put("bac_percent", bacPercent)
            .put("serial", serial)
            .put("measured_at", measuredAtIso)
            .put("time_to_zero_minutes", timeToZeroMinutes)
            .put("consensus_bac_percent", consensusBacPercent)
    }

    /**
     * Returns the HTTP code and the response body. A server that cannot be reached gives -1 and
     * the reason instead of throwing, so the caller can show both.
     */
    fun postBacReading(payload: JSONObject, bactrackApiKey: String): Pair<Int, String> {
        // execute() blocks, so call this off the main thread. The main-thread exception is caught
        // below and becomes -1.
        return try {
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + BAC_READINGS_PATH)
                .header("Authorization", "Bearer $jwt")
                .header("X-Breathalyzer-Api-Key", bactrackApiKey)
                .post(payload.toString().toRequestBody(JSON))
                .build()
            // Non-2xx answers are returned with their code and body, not thrown.
            client.newCall(request).execute().use { response ->
                Pair(response.code, response.body?.string().orEmpty())
            }
        } catch (e: Exception) {
            // -1 is never an HTTP code, so it marks that no response came back.
            Pair(-1, e.message ?: e.javaClass.simpleName)
        }
    }
}
