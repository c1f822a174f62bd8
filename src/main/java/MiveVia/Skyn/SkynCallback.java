/*
 * Implements the breathalyzer callbacks as a test harness. Most callbacks do nothing, while
 * setSkynEnabled, setSkynDeadline and handleSkynRecord check the values they receive and throw
 * AssertionError on any mismatch. runSkynTest builds a simulator around this object and calls its
 * loadTestData, so the checks only run when callbacks are invoked on this object. Explicit throws
 * are used because Java assert statements are skipped unless the JVM enables assertions, while a
 * throw always runs.
 */
package MiveVia.Skyn;

import MiveVia.API.BACtrackAPI;
import MiveVia.API.BreathalyzerCallbacks;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;

public class SkynCallback implements BreathalyzerCallbacks {

    static final int retryLimit = 20;

    @Override
    public void BACtrackTransmitPower(byte power) {
    }

    @Override
    public void sendSkynCommand(byte commandByte) {
    }

    @Override
    public void BACtrackCalibrationResults(byte[] results) {

    }

    @Override
    public void fetchSkynRecords() {
    }

    @Override
    public void startSkynSession() {
    }

    @Override
    public void discardSkynRecords() {
    }

    @Override
    public void setSkynEnabled(boolean enabled) {
        // Any call with false fails. A call with true passes and has no other effect.
        if (!enabled) throw new AssertionError("Assertion failed");
    }

    @Override
    public void BACtrackUnits(BACtrackUnit currentUnit) {};

    /**
     * Expects exactly two records, each a SensorRecord with two sample points and a fixed
     * timestamp. A null calibrationRecord or records list throws NullPointerException at the first
     * size check, before any assertion.
     */
    @Override
    public void handleSkynRecord(SkynRecords.CalibrationRecord calibrationRecord) {
        // Check for valid calibration record.
        if (calibrationRecord.records.size() != 2) throw new AssertionError("Assertion failed");

        // Check the first sensor record.
        if (!(calibrationRecord.records.get(0) instanceof SkynRecords.SensorRecord)) throw new AssertionError("Assertion failed");
        // The instanceof check just above makes this cast safe from ClassCastException, so a wrong
        // record type surfaces as AssertionError instead.
        SkynRecords.SensorRecord record1 = (SkynRecords.SensorRecord) calibrationRecord.records.get(0);
        if (record1.samplePoints.size() != 2) throw new AssertionError("Assertion failed");
        // Timestamps are compared as exact longs. The second record's expected value is 40 greater
        // than this one (1572286372 - 1572286332).
        if (record1.timestamp != 1572286332) throw new AssertionError("Assertion failed");

        // Check the second sensor record.
        if (!(calibrationRecord.records.get(1) instanceof SkynRecords.SensorRecord)) throw new AssertionError("Assertion failed");
        SkynRecords.SensorRecord record2 = (SkynRecords.SensorRecord) calibrationRecord.records.get(1);
        if (record2.samplePoints.size() != 2) throw new AssertionError("Assertion failed");
        if (record2.timestamp != 1572286372) throw new AssertionError("Assertion failed");
    }

    @Override
    public void setSkynDeadline(long deadline) {
        // Only a deadline of exactly 6 passes.
        if (deadline != 6) throw new AssertionError("Assertion failed");
    }

    @Override
    public void stopSkynSession() {

    }

    @Override
    public void setSkynTimestamp(long timestamp) {
    }

    @Override
    public void syncSkynClock() {
    }

    @Override
    public void setSkynMode(int mode) {
    }

    @Override
    public void writeSkynData(byte[] data) {
    }

    @Override
    public void BACtrackProtectionBit(byte[] data) {
    }

    @Override
    public void handleSkynError(SkynRecords.SamplePoint sample) {

    }

    @Override
    public void sendSkynPacket(long timestamp, int flags) {

    }

    @Override
    public void handleSkynStatus(SkynRecords.EventRecord status) {

    }

    @Override
    public void BACtrackResults(float results) {}

    @Override
    public void BACtrackAPIKeyAuthorized() {

    }

    @Override
    public void BACtrackAPIKeyDeclined(String error){

    }

    @Override
    public void BACtrackUseCount(int useCount){

    }

    @Override
    public void BACtrackBlow(float percentComplete){}

    @Override
    public void BACtrackAnalyzing() {}

    @Override
    public void BACtrackError(int errorCode) {}

    @Override
    public void BACtrackCountdown(int secondsLeft) {}

    @Override
    public void BACtrackSerial(String serial) {}

    @Override
    public void BACtrackBatteryLevel(int batteryLevel) {}

    @Override
    public void BACtrackFoundBreathalyzer(BACtrackAPI.BACtrackDevice mBreathalyzerDevice) {}

    @Override
    public void BACtrackConnectionTimeout() {}

    @Override
    public void BACtrackConnected(BACTrackDeviceType type) {}

    @Override
    public void BACtrackDisconnected() {}

    @Override
    public void BACtrackFirmwareVersion(String version) {}

    @Override
    public void BACtrackDidConnect(String breathalyzerSerialNumber){

    }

    @Override
    public void BACtrackStart() {

    }

    /**
     * Creates the simulator with null for its first four constructor arguments and this object as
     * the last, then calls loadTestData. An AssertionError raised by a callback on the calling
     * thread propagates out of this method.
     */
    public void runSkynTest() {
        new SkynSimulator(null, null, null, null, this).loadTestData();
    }
}
