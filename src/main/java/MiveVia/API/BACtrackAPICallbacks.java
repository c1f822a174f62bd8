/*
 * Declares the events a BACtrack breathalyzer session reports to its client. They run from device
 * discovery and API-key authorization through connection, then the countdown, blow and analyzing
 * stages of a test and the BAC result, plus device details such as serial, battery level and
 * voltage, units, firmware and use count.
 */
package MiveVia.API;

import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;

public interface BACtrackAPICallbacks {

   void BACtrackFoundBreathalyzer(BACtrackAPI.BACtrackDevice breathalyzer);

   void BACtrackDidConnect(String name);
    void BACtrackAPIKeyDeclined(String errorMessage);
    void BACtrackAPIKeyAuthorized();
   void BACtrackResults (float BAC);
   void BACtrackConnected (BACTrackDeviceType deviceType); //the deviceType arrives from the API

   void BACtrackDisconnected();
   void BACtrackError(int error);
   void BACtrackSerial(String serial);
   void BACtrackCountdown(int time);
   void BACtrackBatteryLevel(int batteryLevel);
    void BACtrackBatteryVoltage(float voltage);
   void BACtrackStart();
   void BACtrackBlow(float progress);
   void BACtrackAnalyzing();
   void BACtrackUnits(BACtrackUnit units);
   void BACtrackFirmwareVersion(String firmwareVersion);
    void BACtrackUseCount(int useCount);
   void BACtrackConnectionTimeout();

}
