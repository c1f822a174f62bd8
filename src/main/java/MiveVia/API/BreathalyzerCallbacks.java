/*
 * Combines the breathalyzer events of BACtrackAPICallbacks, all except the battery-voltage report,
 * with transmit-power, protection-bit and calibration reports and a set of Skyn wearable members.
 * The Skyn members mix incoming results, such as records, timestamps, raw data and deadlines, with
 * commands such as starting, stopping and syncing a session or fetching and discarding records.
 * One implementer therefore both receives device output and drives the Skyn session.
 */
package MiveVia.API;

import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Skyn.SkynRecords;

public interface BreathalyzerCallbacks {

    void BACtrackFoundBreathalyzer(BACtrackAPI.BACtrackDevice breathalyzer);
    void BACtrackAPIKeyDeclined(String errorMessage);
    void BACtrackAPIKeyAuthorized();
    void BACtrackDidConnect(String name);
    void BACtrackResults (float BAC);
    void BACtrackConnected (BACTrackDeviceType deviceType); //the deviceType arrives from the API
    void BACtrackDisconnected();
    void BACtrackError(int error);
    void BACtrackSerial(String serial);
    void BACtrackCountdown(int time);
    void BACtrackBatteryLevel(int batteryLevel);
    void BACtrackStart();
    void BACtrackBlow(float progress);
    void BACtrackAnalyzing();
    void BACtrackUnits(BACtrackUnit units);
    void BACtrackFirmwareVersion(String firmwareVersion);
    void BACtrackUseCount(int useCount);
    void BACtrackConnectionTimeout();
    void setSkynMode(int mode);
    void setSkynTimestamp(long ts);
    void sendSkynPacket(long num, int type);
    /**
     * The parameter types do not follow the method names: handleSkynRecord takes a
     * CalibrationRecord, handleSkynStatus an EventRecord and handleSkynError a SamplePoint.
     */
    void handleSkynRecord(SkynRecords.CalibrationRecord record);
    void handleSkynStatus(SkynRecords.EventRecord record);
    void handleSkynError(SkynRecords.SamplePoint point);
    void setSkynEnabled(boolean enabled);
    void writeSkynData(byte[] bytes);
    void startSkynSession();
    void sendSkynCommand(byte cmd);
    void BACtrackTransmitPower(byte power);
    void setSkynDeadline(long deadline);
    void BACtrackProtectionBit(byte[] bytes);
    void fetchSkynRecords();
    void BACtrackCalibrationResults(byte[] results);
    void discardSkynRecords();
    void syncSkynClock();
    void stopSkynSession();
}
