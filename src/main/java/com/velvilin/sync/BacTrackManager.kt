/*
 * Starts the library with this object as its callbacks, then drives a connect and a test through
 * it. Each library event is posted to the main looper before it reaches Listener, in the order it
 * came. The serial the device reports is remembered and attached to each later result. Battery,
 * voltage, units, firmware and use-count events are dropped. Error codes become readable messages.
 */
package com.velvilin.sync

import MiveVia.API.BACtrackAPI
import MiveVia.API.BACtrackAPICallbacks
import MiveVia.Constants.BACTrackDeviceType
import MiveVia.Constants.BACtrackUnit
import MiveVia.Constants.Errors
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Runs the breathalyzer library for a screen: starts it, connects to the nearest breathalyzer,
 * starts a test and hands each library event to [Listener] on the main thread.
 */
class BacTrackManager(
    private val context: Context,
    private val apiKey: String,
    private val listener: Listener,
) : BACtrackAPICallbacks {

    interface Listener {
        fun onApiKeyAuthorized()
        fun onApiKeyDeclined(message: String)
        fun onConnecting()
        fun onConnected(deviceName: String)
        fun onDisconnected()
        fun onConnectionTimeout()
        fun onCountdown(seconds: Int)
        fun onBlowStart()
        fun onBlowProgress(strength: Float)
        fun onAnalyzing()
        fun onResults(bac: Float, serial: String?)
        fun onError(message: String)
        fun onStatus(message: String)
    }

    /**
     * Library callbacks arrive off the main thread; this handler moves each one to the main looper
     * for the listener.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var api: BACtrackAPI? = null
    /**
     * The latest serial reported is kept across tests and stays null if the device never sends
     * one.
     */
    private var serial: String? = null

    /** Creates the library; returns null, or the message of the exception it threw. */
    fun start(): String? = try {
        // On a failed start api stays null, so connectNearest, startTest and close do nothing.
        api = BACtrackAPI(context, this, apiKey)
        null
    } catch (e: Exception) {
        e.message ?: e.javaClass.simpleName
    }

    fun connectNearest() {
        // Without a started library this returns quietly and onConnecting is not called.
        val current = api ?: return
        listener.onConnecting()
        current.connectToNearestBreathalyzer()
    }

    fun startTest() {
        // Whether the countdown command was queued is not reported.
        api?.startCountdown()
    }

    fun close() {
        api?.disconnect()
        // After close, start() must run again before another connect.
        api = null
    }

    private fun post(event: Listener.() -> Unit) {
        // The event runs later, on the main thread, in the order the events were posted.
        mainHandler.post { listener.event() }
    }

    // BACtrackAPICallbacks

    override fun BACtrackFoundBreathalyzer(breathalyzer: BACtrackAPI.BACtrackDevice) =
        post { onStatus("Found ${breathalyzer.type.displayName}") }

    override fun BACtrackDidConnect(name: String) = post { onStatus("Connected to $name") }

    override fun BACtrackAPIKeyDeclined(errorMessage: String) = post { onApiKeyDeclined(errorMessage) }

    override fun BACtrackAPIKeyAuthorized() = post { onApiKeyAuthorized() }

    override fun BACtrackResults(BAC: Float) {
        // The serial is read when the result arrives, so a serial reported later can't change this
        // result.
        val reported = serial
        post { onResults(BAC, reported) }
    }

    override fun BACtrackConnected(deviceType: BACTrackDeviceType) = post { onConnected(deviceType.displayName) }

    override fun BACtrackDisconnected() = post { onDisconnected() }

    override fun BACtrackError(error: Int) = post { onError(errorMessage(error)) }

    override fun BACtrackSerial(serial: String) {
        this.serial = serial
    }

    override fun BACtrackCountdown(time: Int) = post { onCountdown(time) }

    /**
     * Battery, voltage, units, firmware and use-count events are dropped on purpose.
     */
    override fun BACtrackBatteryLevel(batteryLevel: Int) {}

    override fun BACtrackBatteryVoltage(voltage: Float) {}

    override fun BACtrackStart() = post { onBlowStart() }

    override fun BACtrackBlow(progress: Float) = post { onBlowProgress(progress) }

    override fun BACtrackAnalyzing() = post { onAnalyzing() }

    override fun BACtrackUnits(units: BACtrackUnit) {}

    override fun BACtrackFirmwareVersion(firmwareVersion: String) {}

    override fun BACtrackUseCount(useCount: Int) {}

    override fun BACtrackConnectionTimeout() = post { onConnectionTimeout() }

    /**
     * The code is compared as a byte, so 300 matches whatever constant equals 44. The fallback
     * message shows the code as it arrived.
     */
    private fun errorMessage(code: Int): String = when (code.toByte()) {
        Errors.ERROR_TIME_OUT -> "Timed out waiting for a blow"
        Errors.ERROR_BLOW_ERROR -> "Blow error: blow steadily until the test ends"
        Errors.ERROR_OUT_OF_TEMPERATURE -> "Breathalyzer is out of its temperature range"
        Errors.ERROR_LOW_BATTERY -> "Breathalyzer battery is low"
        Errors.ERROR_CALIBRATION_FAIL -> "Breathalyzer calibration failed"
        Errors.ERROR_NOT_CALIBRATED -> "Breathalyzer needs calibration"
        Errors.ERROR_COM_ERROR -> "Communication error with the breathalyzer"
        Errors.ERROR_INFLOW_ERROR -> "Inflow error"
        Errors.ERROR_SOLENOID_ERROR -> "Solenoid error"
        Errors.ERROR_MAX_BAC_EXCEEDED_ERROR -> "Maximum BAC exceeded"
        else -> "Breathalyzer error $code"
    }
}
