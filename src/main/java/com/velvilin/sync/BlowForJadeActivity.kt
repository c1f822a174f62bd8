/*
 * Runs a breathalyzer test screen: once Bluetooth and location permissions are granted, it checks
 * Bluetooth, location, network and the stored API key. It then verifies the key off the main
 * thread and creates and starts a BacTrackManager, whose listener callbacks drive a
 * BlowFlowController and the button states. The connect, start and post buttons each gate their
 * step on apiReady, connected and the flow controller's state. Each result is auto-posted through
 * SyncApiClient at most once per blow session. blowSessionId and postInFlight keep overlapping
 * posts apart, and the session counter, auto-post flag and last reading survive activity
 * recreation through saved instance state.
 */
package com.velvilin.sync

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * BACtrack breathalyzer screen: runs a blow test and posts the reading via
 * [SyncApiClient.postBacReading].
 *
 * Lifecycle:
 *   1. [BacTrackAuth.verify] — preflight check of the API key.
 *   2. [BacTrackManager.start] — SDK start; the screen is marked ready once it succeeds.
 *   3. Connect to nearest device → blow → post to [SyncApiClient.postBacReading].
 */
class BlowForJadeActivity : AppCompatActivity(), BacTrackManager.Listener {

    /**
     * Assigned in onCreate before anything reads it; configured() gates the whole screen, and it
     * supplies the base URL, JWT and BACtrack API key for each post.
     */
    internal lateinit var store: TokenStore
    private lateinit var blowFlow: BlowFlowController
    private lateinit var statusText: TextView
    private lateinit var detailText: TextView
    private lateinit var connectButton: Button
    private lateinit var retryButton: Button
    private lateinit var startButton: Button
    private lateinit var postButton: Button

    /**
     * Replaced in startSdkAfterPreflight and closed and nulled on a declined key or onDestroy, so
     * every manager?.call is a no-op while no SDK is running.
     */
    private var manager: BacTrackManager? = null
    /**
     * Set only by onConnected and onDisconnected; the start button is enabled from it, both
     * directly and through the phase callback.
     */
    private var connected = false
    /** True once the SDK has started after a successful preflight or the SDK reported the key authorized. */
    private var apiReady = false

    /**
     * The last reading, kept after the test so a manual post can resend it; lastMeasuredAt is
     * cleared at each blow start so the first result of a session stamps its own time.
     */
    private var lastBac: Float? = null
    private var lastSerial: String? = null
    private var lastMeasuredAt: String? = null
    /**
     * Becomes true only after a 2xx post whose captured session still equals blowSessionId, and is
     * reset by onBlowStart; while true, both auto and manual posts are skipped.
     */
    private var autoPostedForSession = false
    /**
     * Incremented on every blow start, so a post can tell whether a newer blow began while it was
     * waiting for the server.
     */
    private var blowSessionId = 0
    /**
     * Drops any post requested while another is outstanding; it is cleared after the response or
     * on the unconfigured-store early return.
     */
    private var postInFlight = false

    /**
     * Declared as a field initializer because the AndroidX result API requires registration before
     * the activity is started. A single denied permission shows the denial status and the retry
     * button.
     */
    private val btPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        if (grants.values.all { it }) initBacTrack() else {
            setStatus(getString(R.string.blow_bt_denied))
            showRetryUi()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blow_for_jade)
        store = TokenStore(this)
        statusText = findViewById(R.id.blowStatusText)
        detailText = findViewById(R.id.blowDetailText)
        connectButton = findViewById(R.id.blowConnectButton)
        retryButton = findViewById(R.id.blowRetryButton)
        startButton = findViewById(R.id.blowStartButton)
        postButton = findViewById(R.id.blowPostButton)

        // The phase callback only enables the start button in READY or RESULTS, and then only
        // while connected; other phases leave it unchanged.
        blowFlow = BlowFlowController(statusText, detailText, resources, false) { phase ->
            when (phase) {
                BlowFlowController.Phase.READY,
                BlowFlowController.Phase.RESULTS,
                -> startButton.isEnabled = connected
                else -> Unit
            }
        }
        SystemBars.apply(this, findViewById(R.id.blowRoot), findViewById(R.id.blowRoot))

        // With no configured store the method returns before any click listener is attached or any
        // permission is requested, so the screen stays inert.
        if (!store.configured()) {
            setStatus(getString(R.string.blow_jwt_required))
            connectButton.isEnabled = false
            return
        }

        // Connect stays disabled until initBacTrack reaches a ready state, either through the
        // preflight path or the SDK authorization callback.
        connectButton.isEnabled = false

        retryButton.setOnClickListener { initBacTrack() }

        connectButton.setOnClickListener {
            if (!apiReady) {
                setStatus(getString(R.string.blow_api_not_ready))
                return@setOnClickListener
            }
            // Bluetooth and location are rechecked at click time because the user can switch them
            // off after initialisation succeeded.
            preflightOrError()?.let { err ->
                setStatus(err)
                return@setOnClickListener
            }
            manager?.connectNearest()
        }

        // Start is disabled after each press and re-enabled only by the phase callback or onError,
        // which prevents a second test from being requested mid-blow.
        startButton.setOnClickListener {
            if (!blowFlow.canStartTest()) return@setOnClickListener
            blowFlow.onTestStarted()
            manager?.startTest()
            startButton.isEnabled = false
        }

        // A manual post goes through the same guards, so it only sends something after a failed
        // auto-post, while autoPostedForSession is still false.
        postButton.setOnClickListener { postReadingToJade(manualRetry = true) }

        // The session counter and last reading are restored before SDK setup; apiReady and
        // connected are not saved, so the key check and connection run again after recreation.
        if (savedInstanceState != null) restoreBlowState(savedInstanceState)

        ensureBluetoothPermissions()
    }

    /**
     * Nullable values are written only when set. Restore checks containsKey for the float because
     * getFloat would otherwise return 0 rather than leaving lastBac null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_BLOW_SESSION, blowSessionId)
        outState.putBoolean(STATE_AUTO_POSTED, autoPostedForSession)
        lastBac?.let { outState.putFloat(STATE_LAST_BAC, it) }
        lastSerial?.let { outState.putString(STATE_LAST_SERIAL, it) }
        lastMeasuredAt?.let { outState.putString(STATE_LAST_MEASURED_AT, it) }
    }

    private fun restoreBlowState(state: Bundle) {
        blowSessionId = state.getInt(STATE_BLOW_SESSION, 0)
        autoPostedForSession = state.getBoolean(STATE_AUTO_POSTED, false)
        if (state.containsKey(STATE_LAST_BAC)) lastBac = state.getFloat(STATE_LAST_BAC)
        lastSerial = state.getString(STATE_LAST_SERIAL)
        lastMeasuredAt = state.getString(STATE_LAST_MEASURED_AT)
    }

    override fun onResume() {
        super.onResume()
        // This only re-enables connect when the API is already ready; a screen still waiting on
        // preflight or showing retry keeps it disabled.
        if (store.configured() && apiReady) {
            connectButton.isEnabled = true
        }
    }

    /**
     * The SDK is closed before super.onDestroy so no listener callback reaches this activity after
     * it is torn down.
     */
    override fun onDestroy() {
        manager?.close()
        manager = null
        super.onDestroy()
    }

    private fun isBluetoothEnabled(): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        return adapter?.isEnabled == true
    }

    /**
     * Either the GPS or the network provider being on counts as location enabled; a missing
     * LocationManager counts as disabled.
     */
    private fun isLocationEnabled(): Boolean {
        val lm = getSystemService(LocationManager::class.java) ?: return false
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Bluetooth is checked first, so when both are off the user sees only the Bluetooth message;
     * null means both are on.
     */
    private fun preflightOrError(): String? = when {
        !isBluetoothEnabled() -> getString(R.string.blow_bt_disabled)
        !isLocationEnabled() -> getString(R.string.blow_location_disabled)
        else -> null
    }

    /**
     * Only the three permissions not yet granted are requested; when none are missing,
     * initialisation runs immediately without showing a dialog.
     */
    private fun ensureBluetoothPermissions() {
        val needed = buildList {
            if (ContextCompat.checkSelfPermission(this@BlowForJadeActivity, Manifest.permission.BLUETOOTH_SCAN) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.BLUETOOTH_SCAN)
            }
            if (ContextCompat.checkSelfPermission(this@BlowForJadeActivity, Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            if (ContextCompat.checkSelfPermission(this@BlowForJadeActivity, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        if (needed.isEmpty()) {
            initBacTrack()
        } else {
            btPermissionLauncher.launch(needed.toTypedArray())
        }
    }

    /**
     * Also the retry button's handler. It resets readiness, then checks in order the radios,
     * network access and API key; the first failure shows retry and stops before any network call.
     */
    private fun initBacTrack() {
        apiReady = false
        hideRetryUi()
        connectButton.isEnabled = false
        detailText.text = ""

        preflightOrError()?.let { err ->
            setStatus(err)
            showRetryUi()
            return
        }

        if (!hasInternetNetwork()) {
            setStatus(getString(R.string.blow_api_no_network))
            showRetryUi()
            return
        }

        // The key is trimmed before use, so one made only of whitespace is treated as missing.
        val apiKey = store.bactrackApiKey.trim()
        if (apiKey.isBlank()) {
            setStatus(getString(R.string.blow_api_key_missing))
            showRetryUi()
            return
        }

        setStatus(getString(R.string.blow_api_preflight))
        // lifecycleScope runs on the main thread and is cancelled with the activity, so only
        // verify runs on IO. startSdkAfterPreflight and the runOnUiThread blocks execute on the
        // main thread.
        lifecycleScope.launch {
            when (val preflight = withContext(Dispatchers.IO) { BacTrackAuth.verify(apiKey) }) {
                is BacTrackAuth.Result.Authorized -> startSdkAfterPreflight(apiKey)
                is BacTrackAuth.Result.Declined -> runOnUiThread {
                    setStatus(getString(R.string.blow_api_declined, preflight.message))
                    detailText.text = preflight.message
                    showRetryUi()
                }
                is BacTrackAuth.Result.NetworkError -> runOnUiThread {
                    setStatus(getString(R.string.blow_api_network_error, preflight.message))
                    detailText.text = getString(R.string.blow_api_network_error_hint)
                    showRetryUi()
                }
            }
        }
    }

    /**
     * Any previous manager is closed first so a retry does not leave two SDK instances alive.
     * start() returns an error message, or null when it succeeded.
     */
    private fun startSdkAfterPreflight(apiKey: String) {
        manager?.close()
        manager = BacTrackManager(this, apiKey, this)
        val err = manager?.start()
        if (err != null) {
            Log.e(TAG, "BACtrack SDK start failed: $err")
            setStatus(err)
            showRetryUi()
            return
        }
        // Preflight passed and the SDK started: treat it as ready without waiting for the SDK auth callback.
        BacTrackAuth.markSdkApproved(this)
        apiReady = true
        hideRetryUi()
        setStatus(getString(R.string.blow_api_ready))
        connectButton.isEnabled = true
        Log.i(TAG, "BACtrack SDK ready after preflight (SDK auth callback not used)")
    }

    /**
     * This requires an active network advertising the INTERNET capability; it does not check that
     * the network is validated, so a captive portal still passes.
     */
    private fun hasInternetNetwork(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Connect is disabled whenever retry is shown, so the user must rerun initialisation before
     * connecting.
     */
    private fun showRetryUi() {
        retryButton.visibility = View.VISIBLE
        retryButton.isEnabled = true
        connectButton.isEnabled = false
    }

    private fun hideRetryUi() {
        retryButton.visibility = View.GONE
        retryButton.isEnabled = false
    }

    /**
     * This second route to readiness does the same UI work as startSdkAfterPreflight, so receiving
     * both is harmless.
     */
    override fun onApiKeyAuthorized() {
        runOnUiThread {
            apiReady = true
            hideRetryUi()
            setStatus(getString(R.string.blow_api_ready))
            connectButton.isEnabled = true
            Log.i(TAG, "BACtrackAPIKeyAuthorized callback received")
        }
    }

    /**
     * A declined key tears down the SDK so retry builds a fresh one; a blank SDK message is
     * replaced by the hint string.
     */
    override fun onApiKeyDeclined(message: String) {
        runOnUiThread {
            apiReady = false
            manager?.close()
            manager = null
            val detail = message.trim().ifBlank { getString(R.string.blow_api_declined_hint) }
            Log.w(TAG, "BACtrackAPIKeyDeclined: $detail")
            setStatus(getString(R.string.blow_api_declined, detail))
            detailText.text = detail
            showRetryUi()
        }
    }

    override fun onConnecting() {
        blowFlow.onConnecting()
        connectButton.isEnabled = false
    }

    /**
     * Connect stays enabled and is relabelled, so pressing it again reconnects via connectNearest.
     */
    override fun onConnected(deviceName: String) {
        connected = true
        blowFlow.onReady(deviceName)
        startButton.isEnabled = true
        connectButton.text = getString(R.string.blow_reconnect_c8)
        connectButton.isEnabled = true
    }

    override fun onDisconnected() {
        connected = false
        startButton.isEnabled = false
        blowFlow.onDisconnected()
        setStatus(getString(R.string.blow_disconnected))
    }

    /**
     * Re-enabling connect lets the user try another connection after the timeout.
     */
    override fun onConnectionTimeout() {
        setStatus(getString(R.string.blow_connection_timeout))
        connectButton.isEnabled = true
    }

    override fun onCountdown(seconds: Int) {
        blowFlow.onCountdown(seconds)
    }

    /**
     * Opens a new session: postReadingToJade's auto-post guard allows one post again, and the next
     * result stamps a fresh time.
     */
    override fun onBlowStart() {
        blowSessionId++
        autoPostedForSession = false
        lastMeasuredAt = null
        blowFlow.onBlowStart()
    }

    override fun onBlowProgress(strength: Float) {
        blowFlow.onBlowProgress(strength)
    }

    override fun onAnalyzing() {
        blowFlow.onAnalyzing()
    }

    /**
     * A measurement time already set in this session is kept. The sober-time text appears only
     * when it is non-blank and bac exceeds 0.02, so 0.05 uses the with-sober string and exactly
     * 0.02 uses the plain one. The reading is then auto-posted.
     */
    override fun onResults(bac: Float, serial: String?) {
        lastBac = bac
        lastSerial = serial
        lastMeasuredAt = lastMeasuredAt ?: Instant.now().toString()
        val ttz = BacEstimate.timeToZeroMinutes(bac)
        val soberShort = BacEstimate.formatTimeToZero(ttz)
        val statusLine = if (soberShort.isNotBlank() && bac > 0.02f) {
            getString(R.string.blow_result_with_sober, bac, soberShort)
        } else {
            getString(R.string.blow_result, bac)
        }
        val detailLines = mutableListOf<String>()
        if (soberShort.isNotBlank() && bac > 0.02f) detailLines += soberShort
        serial?.let { detailLines += getString(R.string.blow_serial, it) }
        blowFlow.onResults(statusLine, detailLines.joinToString("\n"))

        postReadingToJade(timeToZeroMinutes = ttz, manualRetry = false)
    }

    /**
     * After an error, start is re-enabled only if the device is still connected and the flow
     * controller allows another test.
     */
    override fun onError(message: String) {
        blowFlow.onError(message, connected)
        startButton.isEnabled = connected && blowFlow.canStartTest()
    }

    override fun onStatus(message: String) {
        blowFlow.onStatus(message)
    }

    /**
     * Guards run in order: no reading, a post in flight, or an already auto-posted session each
     * return early, with the last applying to manual and automatic posts alike.
     */
    private fun postReadingToJade(timeToZeroMinutes: Int? = null, manualRetry: Boolean) {
        val bac = lastBac ?: return
        if (postInFlight) return
        if (!manualRetry && autoPostedForSession) {
            Log.d(TAG, "Skipping duplicate auto-post for blow session $blowSessionId")
            return
        }
        if (manualRetry && autoPostedForSession) return

        // The flag is set before the store check, so that early return must clear it itself.
        postInFlight = true
        if (!store.configured()) {
            postInFlight = false
            Toast.makeText(this, R.string.blow_jwt_required, Toast.LENGTH_LONG).show()
            postButton.visibility = View.VISIBLE
            postButton.isEnabled = true
            return
        }

        // A blow that starts while this post runs opens a new session; this post's result then
        // belongs to the old one.
        val session = blowSessionId
        lifecycleScope.launch {
            setStatus(getString(R.string.blow_posting))
            val ttz = timeToZeroMinutes ?: BacEstimate.timeToZeroMinutes(bac)
            val measuredAt = lastMeasuredAt ?: Instant.now().toString()
            val payload = SyncApiClient.buildBacPayload(
                bacPercent = bac,
                serial = lastSerial,
                measuredAtIso = measuredAt,
                timeToZeroMinutes = ttz,
                consensusBacPercent = bac,
            )
            // A client is built per post so it uses the current base URL and JWT from the store.
            val client = SyncApiClient(store.baseUrl, store.jwt, store)
            val (code, responseBody) = withContext(Dispatchers.IO) {
                client.postBacReading(payload, store.bactrackApiKey)
            }
            // Only 2xx status codes count as success; any other code shows the failure message and
            // the manual post button.
            val success = code in 200..299
            // Cleared before the trailing re-post call, which would otherwise be dropped by its
            // own in-flight guard.
            postInFlight = false

            if (success) {
                if (session == blowSessionId) autoPostedForSession = true
                // An unparsable body yields null, and the defaults below apply: tier "ok", no
                // conversation tier and the locally computed time to zero.
                val json = runCatching { JSONObject(responseBody) }.getOrNull()
                val tier = json?.optString("tier", "ok") ?: "ok"
                val conversationTier = json?.optString("conversation_tier", "")?.takeIf { it.isNotBlank() }
                // optInt returns -1 when the key is missing, so a missing or negative server value
                // falls back to the local estimate.
                val apiTtz = json?.optInt("time_to_zero_minutes", -1)?.takeIf { it >= 0 } ?: ttz
                val soberShort = BacEstimate.formatTimeToZero(apiTtz)
                val displayTier = conversationTier ?: tier
                val msg = if (soberShort.isNotBlank() && bac > 0.02f) {
                    getString(R.string.blow_posted_detail, displayTier, soberShort)
                } else {
                    getString(R.string.blow_posted, displayTier)
                }
                setStatus(msg)
                postButton.visibility = View.GONE
            } else {
                // The response body is cut to 120 characters to keep the status line readable.
                setStatus(getString(R.string.blow_post_failed, code, responseBody.take(120)))
                postButton.visibility = View.VISIBLE
                postButton.isEnabled = true
            }
            // A result that arrived for a newer session while this post ran is posted now.
            if (session != blowSessionId && lastMeasuredAt != null) postReadingToJade(manualRetry = false)
        }
    }

    private fun setStatus(message: String) {
        statusText.text = message
    }

    /**
     * Keys for the saved instance state bundle, used by both onSaveInstanceState and
     * restoreBlowState.
     */
    companion object {
        private const val TAG = "BlowForJade"
        private const val STATE_BLOW_SESSION = "blow_session_id"
        private const val STATE_AUTO_POSTED = "auto_posted_for_session"
        private const val STATE_LAST_BAC = "last_bac"
        private const val STATE_LAST_SERIAL = "last_serial"
        private const val STATE_LAST_MEASURED_AT = "last_measured_at"
    }
}
