package com.velvilin.sync

import android.content.res.Resources
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * The blow flow's state, shared by MainActivity and BlowForJadeActivity: each event writes the
 * status (and, for results, the detail) text and moves to a [Phase], telling [onPhase] of each
 * change. With [showResultsWhileInProgress] the last results' detail stays on screen while a new
 * test runs; without it a new test clears it.
 */
class BlowFlowController(
    private val statusText: TextView,
    private val detailText: TextView,
    private val resources: Resources,
    private val showResultsWhileInProgress: Boolean,
    private val onPhase: (Phase) -> Unit,
) {
    enum class Phase { IDLE, CONNECTING, READY, COUNTDOWN, BLOWING, ANALYZING, RESULTS, ERROR }

    private var phase = Phase.IDLE
    /**
     * Tracked apart from phase because an error may keep the link or lose it.
     */
    private var connected = false

    /** Connected, and no test between its start and its results. */
    fun canStartTest(): Boolean =
        connected && (phase == Phase.READY || phase == Phase.RESULTS || phase == Phase.ERROR)

    fun onConnecting() {
        move(Phase.CONNECTING, resources.getString(R.string.blow_connecting))
    }

    fun onReady(name: String) {
        connected = true
        move(Phase.READY, resources.getString(R.string.blow_ready, name))
    }

    fun onTestStarted() {
        testStep(Phase.COUNTDOWN, resources.getString(R.string.blow_starting))
    }

    fun onCountdown(seconds: Int) {
        testStep(Phase.COUNTDOWN, resources.getString(R.string.blow_countdown, seconds))
    }

    fun onBlowStart() {
        testStep(Phase.BLOWING, resources.getString(R.string.blow_now))
    }

    fun onBlowProgress(strength: Float) {
        // A strength of 0.42 shows as 42.
        move(Phase.BLOWING, resources.getString(R.string.blow_progress, (strength * 100).roundToInt()))
    }

    fun onAnalyzing() {
        move(Phase.ANALYZING, resources.getString(R.string.blow_analyzing))
    }

    fun onResults(status: String, detail: String) {
        // The detail is set before move so onPhase(RESULTS) already sees it.
        detailText.text = detail
        move(Phase.RESULTS, status)
    }

    fun onError(message: String, connected: Boolean) {
        this.connected = connected
        move(Phase.ERROR, resources.getString(R.string.blow_error, message))
    }

    fun onStatus(message: String) {
        // Changes only the text; the phase stays and onPhase is not called.
        statusText.text = message
    }

    fun onDisconnected() {
        connected = false
        move(Phase.IDLE, resources.getString(R.string.blow_disconnected))
    }

    private fun testStep(next: Phase, status: String) {
        // Only test steps clear the detail; progress and analyzing leave it.
        if (!showResultsWhileInProgress) detailText.text = ""
        move(next, status)
    }

    private fun move(next: Phase, status: String) {
        statusText.text = status
        // onPhase fires only on a change, so repeated countdown ticks only update the text.
        if (next != phase) {
            phase = next
            onPhase(next)
        }
    }
}
