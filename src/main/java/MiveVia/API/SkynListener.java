/*
 * Receives Skyn session output: start and progress notices, timestamps, packet numbers,
 * calibration, event and sample records, enabled state, raw bytes and deadlines.
 */
package MiveVia.API;

import MiveVia.Skyn.SkynRecords;

public interface SkynListener {

 void onSkynStarted();

    void onSkynProgress(int i);

    void onSkynTimestamp(long ts);

    void onSkynPacket(long num, int type);

    void onSkynRecord(SkynRecords.CalibrationRecord record);

    void onSkynStatus(SkynRecords.EventRecord record);

    void onSkynError(SkynRecords.SamplePoint point);

    void onSkynEnabled(boolean en);


    void onSkynData(byte[] bytes);

    void onSkynDeadline(long l);





}
