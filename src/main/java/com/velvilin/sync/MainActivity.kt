/*
 * Drives the main screen for taking a breath test with a BACtrack device and sending the reading
 * to the server. On create it checks the stored configuration and asks for any missing Bluetooth
 * and location permissions. It then verifies the API key off the main thread and starts the SDK
 * manager, and only after that enables the connect button. The manager reports back through the
 * Listener callbacks, which update shared flags such as connected and apiReady and pass each phase
 * to BlowFlowController, which writes the status and detail text. Each result is shown and posted
 * once per blow: a session counter and an in-flight flag keep posts from overlapping, and a failed
 * post leaves a manual post button.
 */
package com.velvilin.sync

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), BacTrackManager.Listener {
    private lateinit var store: TokenStore
    private lateinit var blowFlow: BlowFlowController
    private lateinit var countdownText: TextView
    private lateinit var statusText: TextView
    private lateinit var resultText: TextView
    private lateinit var soberText: TextView
    private lateinit var detailText: TextView
    private lateinit var connectButton: MaterialButton
    private lateinit var retryButton: MaterialButton
    private lateinit var startButton: MaterialButton
    private lateinit var postButton: MaterialButton
    private lateinit var configHintText: TextView
    private var manager: BacTrackManager? = null
    private val countdownHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling tick: each run refreshes the countdown and queues itself again 30 seconds
     * later, so the chain keeps going until onPause removes it.
     */
    private val countdownRunnable = object : Runnable {
        override fun run() {
            refreshCountdown()
            countdownHandler.postDelayed(this, 30_000L)
        }
    }

    /**
     * Set only by onConnected and onDisconnected; the start button handlers and the flow's
     * READY/RESULTS callback read it to decide whether a test can begin.
     */
    private var connected = false
    /**
     * True only after the SDK manager has started or the listener has reported the key authorized.
     * connectC8 refuses to scan until then, and initBacTrack clears it at the start of every
     * attempt.
     */
    private var apiReady = false
    private var lastBac: Float? = null
    private var lastSerial: String? = null
    private var lastMeasuredAt: String? = null
    /**
     * Incremented at each blow start, so an async post can tell whether a newer blow began while
     * it ran. Together with autoPostedForSession it limits auto posting to one success per blow.
     */
    private var blowSessionId = 0
    private var autoPostedForSession = false
    /**
     * Keeps two posts from running together; it is set before the configuration check and cleared
     * on both exit paths.
     */
    private var postInFlight = false

    companion object {
        private const val TAG = "ChatCompanion"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = TokenStore(this)
        bindViews()
        setupToolbar()
        SystemBars.applySplit(
            this,
            findViewById(R.id.mainRoot),
            arrayOf(findViewById(R.id.mainToolbar)),
            arrayOf(findViewById(R.id.mainContent)),
        )
        // Without configuration the activity stops here, with no click listeners, no sync service
        // and no permission request, so the screen only shows the hint.
        if (!store.configured()) {
            showConfigRequired()
            return
        }
        // Connect stays disabled until startSdkAfterPreflight or onApiKeyAuthorized marks the API
        // ready.
        connectButton.isEnabled = false

        retryButton.setOnClickListener { initBacTrack() }
        connectButton.setOnClickListener { connectC8() }
        // canStartTest guards against double taps. The button is disabled here and re-enabled by
        // the phase callback when the flow returns to READY or RESULTS while connected.
        startButton.setOnClickListener {
            if (!blowFlow.canStartTest()) return@setOnClickListener
            blowFlow.onTestStarted()
            manager?.startTest()
            startButton.isEnabled = false
            hideResultUi()
        }
        postButton.setOnClickListener { postReadingToJade(manualRetry = true) }

        // The sync service is started before the permission request is made, so its start does not
        // depend on the user's answer.
        SyncScheduler.ensureServiceRunning(this)
        ensureBluetoothPermissions()
    }

    private fun bindViews() {
        countdownText = findViewById(R.id.countdownText)
        statusText = findViewById(R.id.blowStatusText)
        resultText = findViewById(R.id.blowResultText)
        soberText = findViewById(R.id.blowSoberText)
        detailText = findViewById(R.id.blowDetailText)
        connectButton = findViewById(R.id.blowConnectButton)
        retryButton = findViewById(R.id.blowRetryButton)
        startButton = findViewById(R.id.blowStartButton)
        postButton = findViewById(R.id.blowPostButton)
        configHintText = findViewById(R.id.configHintText)
        // The phase callback only enables or disables the start button, and only for READY and
        // RESULTS; other phases leave it as the click handler or a listener last set it.
        blowFlow = BlowFlowController(
            statusText = statusText,
            detailText = detailText,
            resources = resources,
            showResultsWhileInProgress = true,
        ) { phase ->
            when (phase) {
                BlowFlowController.Phase.READY,
                BlowFlowController.Phase.RESULTS,
                -> startButton.isEnabled = connected
                else -> {}
            }
        }
    }

    private fun setupToolbar() {
        val toolbar: MaterialToolbar = findViewById(R.id.mainToolbar)
        setSupportActionBar(toolbar)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Refresh at once, then drop any queued tick before posting a new one, so returning to the
     * screen never runs two chains. Connect is re-enabled only when the API is already ready,
     * which covers a return from settings with the SDK already started.
     */
    override fun onResume() {
        super.onResume()
        refreshCountdown()
        countdownHandler.removeCallbacks(countdownRunnable)
        countdownHandler.postDelayed(countdownRunnable, 30_000L)
        if (store.configured() && apiReady) {
            connectButton.isEnabled = true
        }
    }

    override fun onPause() {
        super.onPause()
        countdownHandler.removeCallbacks(countdownRunnable)
    }

    override fun onDestroy() {
        manager?.close()
        manager = null
        super.onDestroy()
    }

    private fun showConfigRequired() {
        setStatus(getString(R.string.blow_jwt_required))
        configHintText.visibility = View.VISIBLE
        connectButton.isEnabled = false
    }

    /**
     * Uses a fixed zone ID rather than the device's default zone, so the countdown does not follow
     * the phone's time zone setting.
     */
    private fun refreshCountdown() {
        countdownText.text = BacWindowCountdown.formatCountdown(
            LocalDateTime.now(ZoneId.of("America/Detroit")),
        )
    }

    /**
     * Order matters: API readiness is checked first, then Bluetooth and location. If either check
     * fails, only a message is shown and no scan starts.
     */
    private fun connectC8() {
        if (!apiReady) {
            setStatus(getString(R.string.blow_api_not_ready))
            return
        }
        preflightOrError()?.let { error ->
            setStatus(error)
            return
        }
        manager?.connectNearest()
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the result API requires. Any single denial, e.g. location refused while both Bluetooth
     * grants succeed, shows the denied message and the retry button instead of starting setup.
     */
    private val btPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.values.all { it }) {
                initBacTrack()
            } else {
                setStatus(getString(R.string.blow_bt_denied))
                showRetryUi()
            }
        }

    private fun isBluetoothEnabled(): Boolean {
        // A device with no Bluetooth adapter counts as disabled.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        return adapter.isEnabled
    }

    private fun isLocationEnabled(): Boolean {
        // Either GPS or network location is enough.
        val lm = getSystemService(LocationManager::class.java) ?: return false
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Bluetooth is checked first, so with both off only the Bluetooth message is shown; null means
     * both are ready.
     */
    private fun preflightOrError(): String? = when {
        !isBluetoothEnabled() -> getString(R.string.blow_bt_disabled)
        !isLocationEnabled() -> getString(R.string.blow_location_disabled)
        else -> null
    }

    /**
     * Collects only the permissions not yet granted. If none are missing, setup runs right away;
     * otherwise the launcher's callback decides.
     */
    private fun ensureBluetoothPermissions() {
        val missing = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            missing.add(Manifest.permission.BLUETOOTH_SCAN)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            missing.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (missing.isEmpty()) {
            initBacTrack()
        } else {
            btPermissionLauncher.launch(missing.toTypedArray())
        }
    }

    /**
     * Resets to a not-ready state before any check, so a failed retry never leaves an old connect
     * button or result visible. The steps are local preflight, network, API key, then a remote
     * verify on the IO dispatcher. Each early return shows the retry button, and only Authorized
     * goes on to start the SDK.
     */
    private fun initBacTrack() {
        apiReady = false
        hideRetryUi()
        connectButton.isEnabled = false
        detailText.text = ""
        hideResultUi()

        preflightOrError()?.let { error ->
            setStatus(error)
            showRetryUi()
            return
        }

        if (!hasInternetNetwork()) {
            setStatus(getString(R.string.blow_api_no_network))
            showRetryUi()
            return
        }

        // The key is trimmed before the blank check and before use, so a key made only of spaces
        // counts as missing.
        val apiKey = store.bactrackApiKey.trim()
        if (apiKey.isBlank()) {
            setStatus(getString(R.string.blow_api_key_missing))
            configHintText.visibility = View.VISIBLE
            showRetryUi()
            return
        }

        configHintText.visibility = View.GONE
        setStatus(getString(R.string.blow_api_preflight))
        lifecycleScope.launch {
            when (val preflight = withContext(Dispatchers.IO) { BacTrackAuth.verify(apiKey) }) {
                is BacTrackAuth.Result.Authorized -> startSdkAfterPreflight(apiKey)
                is BacTrackAuth.Result.Declined ->
                    runOnUiThread {
                        setStatus(getString(R.string.blow_api_declined, preflight.message))
                        detailText.text = preflight.message
                        showRetryUi()
                    }
                is BacTrackAuth.Result.NetworkError ->
                    runOnUiThread {
                        setStatus(getString(R.string.blow_api_network_error, preflight.message))
                        detailText.text = getString(R.string.blow_api_network_error_hint)
                        showRetryUi()
                    }
            }
        }
    }

    /**
     * Closes any manager from an earlier attempt before creating a new one, so a retry does not
     * leave two SDK instances open. start returns an error message or null; on null the key is
     * recorded as approved and connect is enabled.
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
        BacTrackAuth.markSdkApproved(this)
        apiReady = true
        hideRetryUi()
        setStatus(getString(R.string.blow_api_ready))
        connectButton.isEnabled = true
    }

    /**
     * True only when an active network exists and reports the internet capability. A missing
     * service, network or capability set each gives false.
     */
    private fun hasInternetNetwork(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Showing retry also disables connect, so the user cannot scan while setup has failed.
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

    private fun hideResultUi() {
        resultText.visibility = View.GONE
        soberText.visibility = View.GONE
    }

    /**
     * The sober line needs a non-blank label and a reading above 0.02. For example, 0.015 shows
     * only the BAC, while 0.05 with a label shows both.
     */
    private fun showResultUi(bac: Float, soberLabel: String) {
        resultText.visibility = View.VISIBLE
        resultText.text = getString(R.string.companion_bac_large, bac)
        if (!soberLabel.isBlank() && bac > 0.02f) {
            soberText.visibility = View.VISIBLE
            soberText.text = soberLabel
        } else {
            soberText.visibility = View.GONE
        }
    }

    // BacTrackManager.Listener

    override fun onApiKeyAuthorized() {
        // Both API key callbacks wrap their work in runOnUiThread, so the flag and view changes
        // run on the main thread whichever thread calls them.
        runOnUiThread {
            apiReady = true
            hideRetryUi()
            setStatus(getString(R.string.blow_api_ready))
            connectButton.isEnabled = true
        }
    }

    override fun onApiKeyDeclined(message: String) {
        runOnUiThread {
            apiReady = false
            // A declined key closes and drops the manager, so later manager?. calls do nothing
            // until initBacTrack builds a new one.
            manager?.close()
            manager = null
            setStatus(getString(R.string.blow_api_declined, message))
            showRetryUi()
        }
    }

    override fun onConnecting() {
        blowFlow.onConnecting()
        connectButton.isEnabled = false
    }

    /**
     * The connect button is relabelled and left enabled so the user can reconnect.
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

    override fun onConnectionTimeout() {
        // Only the status and the connect button change here; the flow phase is left as it was.
        setStatus(getString(R.string.blow_connection_timeout))
        connectButton.isEnabled = true
    }

    override fun onCountdown(seconds: Int) {
        blowFlow.onCountdown(seconds)
    }

    override fun onBlowStart() {
        // A new blow opens a new session: the auto-post flag and the timestamp are cleared so the
        // coming result is stamped and posted fresh.
        blowSessionId++
        autoPostedForSession = false
        lastMeasuredAt = null
        hideResultUi()
        blowFlow.onBlowStart()
    }

    override fun onBlowProgress(strength: Float) {
        blowFlow.onBlowProgress(strength)
    }

    override fun onAnalyzing() {
        blowFlow.onAnalyzing()
    }

    override fun onResults(bac: Float, serial: String?) {
        lastBac = bac
        lastSerial = serial
        // onBlowStart clears the stamp, so the first result after a blow records the time, while a
        // further result without a new blow keeps the earlier stamp.
        if (lastMeasuredAt == null) {
            lastMeasuredAt = Instant.now().toString()
        }
        // Computed once and passed to the post, so the shown label and the sent value come from
        // the same number.
        val timeToZero = BacEstimate.timeToZeroMinutes(bac)
        val soberLabel = BacEstimate.formatTimeToZero(timeToZero)
        showResultUi(bac, soberLabel)

        val serialLine = serial?.let { getString(R.string.blow_serial, it) }.orEmpty()
        blowFlow.onResults(getString(R.string.companion_state_done), serialLine)
        postReadingToJade(timeToZeroMinutes = timeToZero, manualRetry = false)
    }

    override fun onError(message: String) {
        blowFlow.onError(message, connected)
        // Start is re-enabled only when still connected and the flow reports that a test may
        // begin.
        startButton.isEnabled = connected && blowFlow.canStartTest()
    }

    override fun onStatus(message: String) {
        blowFlow.onStatus(message)
    }

    /** Posts the last BAC reading to the server; also used for manual retry. */
    private fun postReadingToJade(timeToZeroMinutes: Int? = null, manualRetry: Boolean = false) {
        // With no reading yet there is nothing to post. A call that arrives while a post runs is
        // dropped by the next check; the re-check after the running post finishes picks up a newer
        // session's result.
        val bac = lastBac ?: return
        if (postInFlight) return
        // Once a post for the current session has succeeded, every later call returns here until
        // the next blow resets the flag.
        if (autoPostedForSession) return

        postInFlight = true
        // postInFlight must be cleared before this early return, or every later post would be
        // blocked.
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
            // A manual retry passes no time-to-zero, so it is recomputed from the stored BAC; the
            // measurement time falls back to now when no stamp exists.
            val ttz = timeToZeroMinutes ?: BacEstimate.timeToZeroMinutes(bac)
            val measuredAt = lastMeasuredAt ?: Instant.now().toString()
            val payload = SyncApiClient.buildBacPayload(
                bacPercent = bac,
                serial = lastSerial,
                measuredAtIso = measuredAt,
                timeToZeroMinutes = ttz,
                consensusBacPercent = bac,
            )
            // A client is built for each post from the store's current URL and token, so changes
            // made in settings apply to the next post.
            val client = SyncApiClient(store.baseUrl, store.jwt, store)
            val (code, body) = withContext(Dispatchers.IO) {
                client.postBacReading(payload, store.bactrackApiKey)
            }
            // Any 2xx code counts as success. Other codes show the code and at most the first 120
            // characters of the body, and leave the manual post button visible and enabled.
            if (code in 200..299) {
                if (session == blowSessionId) autoPostedForSession = true
                setStatus(getString(R.string.companion_posted_ok))
                postButton.visibility = View.GONE
            } else {
                setStatus(getString(R.string.blow_post_failed, code, body.take(120)))
                postButton.visibility = View.VISIBLE
                postButton.isEnabled = true
            }
            // Cleared before the re-check so the recursive call is not turned away by the
            // in-flight guard.
            postInFlight = false
            // A result that arrived for a newer session while this post ran is posted now.
            if (session != blowSessionId && lastMeasuredAt != null) postReadingToJade(manualRetry = false)
        }
    }

    private fun setStatus(message: String) {
        statusText.text = message
    }
}
