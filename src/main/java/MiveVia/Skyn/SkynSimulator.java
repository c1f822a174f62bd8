/*
 * Subclasses SkynApi to run the sync pipeline on canned data. loadTestData writes calibration and
 * records straight into the inherited fields, then calls finishSync so the listener gets a result
 * as it would after a real sync. The pause and resume hooks are empty.
 */
package MiveVia.Skyn;

import MiveVia.API.BreathalyzerCallbacks;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Skyn.SkynRecords.EventRecord;
import MiveVia.Skyn.SkynRecords.SamplePoint;
import MiveVia.Skyn.SkynRecords.TimingRecord;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class SkynSimulator extends SkynApi {

    public SkynSimulator(Context context, CommandQueue commandQueue, Command.CommandListener commandFactory,
                  BluetoothGatt gatt, BreathalyzerCallbacks listener) {
        super(context, commandQueue, commandFactory, gatt, listener);
    }

    /**
     * Builds chunks around one event-11 record and two event-12 records. In fixTimestamps, the
     * chunk made at sync time 20 is shifted by the gap between the first event-12 record and the
     * timing record after it. The chunk made at sync time 100 comes before event 11, so it stays
     * unshifted and falls below the cutoff. The second event-12 record is never paired.
     */
    void loadTestData() {
        mListener.setSkynDeadline(6);
        SamplePoint testSample = new SamplePoint(1.0, 2.0, 3.0);
        mCalibration.version = 0;
        mCalibration.concentrationHigh = 1.0;
        mCalibration.concentrationLow = 1.0;
        mCalibration.timestamp = 1572276369;
        mCalibration.highPoint = 2;
        mCalibration.lowPoint = 3;
        startSync(100, 20);
        mPendingSamples.add(testSample);
        mPendingSamples.add(testSample);
        closeSensorChunk();
        mRecords.add(new EventRecord(11, (byte) 0, 0));
        closeSensorChunk();
        mRecords.add(new TimingRecord(20, 20));
        startSync(20, 20);
        mPendingSamples.add(testSample);
        mPendingSamples.add(testSample);
        closeSensorChunk();
        mRecords.add(new EventRecord(12, (byte) 0, 57));
        closeSensorChunk();
        mRecords.add(new TimingRecord(1572286369, 20));
        mRecords.add(new TimingRecord(1572286372, 20));
        startSync(1572286372, 20);
        mPendingSamples.add(testSample);
        mPendingSamples.add(testSample);
        closeSensorChunk();
        mRecords.add(new EventRecord(12, (byte) 0, 57));
        closeSensorChunk();
        finishSync();
    }

    void pauseSimulation()
    {
    }

    void resumeSimulation()
    {
    }
}
