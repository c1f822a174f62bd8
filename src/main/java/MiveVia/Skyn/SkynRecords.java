/*
 * Groups the serializable classes that hold parsed records. A CalibrationRecord bundles
 * CalibrationResults, a firmware version string and a list of SkynRecord entries. SensorRecord,
 * EventRecord and TimingRecord are the subclasses that can share that list. All constructors
 * except RawRecord's are package-private or protected, so other packages cannot create those
 * objects, though they can read and write every public field. Each class overrides toString to
 * print its fields.
 */
package MiveVia.Skyn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class SkynRecords {
    public enum RecordType {
        SENSORCHUNK, EVENT, TIMINGINFO
    }

    /**
     * Empty base type. Extending it lets sensor, event and timing records sit in one
     * ArrayList<SkynRecord>, and it passes Serializable on to them.
     */
    public static class SkynRecord implements Serializable {

    }

    /**
     * Struct for holding specific SKYN Records parsed from the raw dataset.
     */

    public static class CalibrationRecord implements Serializable {

        public CalibrationResults calibrationPoints;
        public String firmwareVersion;
        public ArrayList<SkynRecord> records;

        /**
         * Keeps the given references without copying them, so later changes to the caller's list
         * show through this record.
         */
        CalibrationRecord(CalibrationResults calibrationPoints, String firmwareVersion, ArrayList<SkynRecord> records) {

            this.calibrationPoints = calibrationPoints;
            this.firmwareVersion = firmwareVersion;
            this.records = records;
        }

        @Override
        public String toString() {

            // Arrays.toString on records.toArray() prints each entry through its own toString. A
            // null records list throws NullPointerException here, while a null calibrationPoints
            // or firmwareVersion prints as "null".
            return String.format("Calibration Points: [%s], Firmware Version: %s, Records: [%s]",
                    this.calibrationPoints, this.firmwareVersion, Arrays.toString(records.toArray()));
        }
    }

    public static class CalibrationResults implements Serializable {

        public double concentrationHigh;
        public double concentrationLow;
        public int highPoint;
        public int lowPoint;
        public long timestamp;
        /**
         * Unlike the other fields, version is package-private, so code in other packages cannot
         * read it directly, yet toString still prints it.
         */
        int version;

        CalibrationResults() {}

        /**
         * Copies all six fields one by one. They are all primitives, so the copy shares no state
         * with its source.
         */
        CalibrationResults(CalibrationResults copy) {

            this.concentrationHigh = copy.concentrationHigh;
            this.concentrationLow = copy.concentrationLow;
            this.highPoint = copy.highPoint;
            this.lowPoint = copy.lowPoint;
            this.timestamp = copy.timestamp;
            this.version = copy.version;
        }

        @Override
        public String toString() {

            // %f prints six decimal places, so a concentration of 0.5 shows as 0.500000.
            return String.format("Concentration High: %f, Concentration Low: %f, High Point: %d, Low Point: %d, Timestamp: %d, Version: %d",
                    this.concentrationHigh, this.concentrationLow, this.highPoint, this.lowPoint, this.timestamp, this.version);
        }
    }

    /**
     * Pairs a datetime string with a raw byte array. The array reference is stored, not copied.
     */
    public static class RawRecord implements Serializable {

        public String datetime;
        public byte[] rawRecords;

        public RawRecord(String datetimeTransferred, byte[] rawRecords) {

            this.datetime = datetimeTransferred;
            this.rawRecords = rawRecords;
        }

        @Override
        public String toString() {

            // Arrays.toString shows bytes as signed decimals, so a byte 0xFF prints as -1.
            return String.format("SkynRawRecord: Datetime Transferred: %s, Raw Records: [%s]", this.datetime, Arrays.toString(this.rawRecords));
        }
    }

    public static class SamplePoint implements Serializable {

        public double tac;
        public double motion;
        public double temperature;

        /**
         * Protected constructors limit creation to this package and to subclasses.
         */
        protected SamplePoint(double tac, double motion, double temperature) {

            this.tac = tac;
            this.motion = motion;
            this.temperature = temperature;
        }

        /**
         * Copies the three doubles, giving an instance independent of the source.
         */
        protected SamplePoint(SamplePoint copy) {

            this.tac = copy.tac;
            this.motion = copy.motion;
            this.temperature = copy.temperature;
        }

        @Override
        public String toString() {

            return String.format("Sample Point: [TAC (ug/l): %f, Motion (G): %f, Temp (C): %f]", this.tac, this.motion, this.temperature);
        }
    }

    public static class SensorRecord extends SkynRecord {

        public ArrayList<SamplePoint> samplePoints;
        public int sampleRate;
        public long timestamp;

        /**
         * samplePoints is stored by reference. toString throws NullPointerException if it is null.
         */
        SensorRecord(ArrayList<SamplePoint> samplePoints, int sampleRate, long timestamp) {

            this.samplePoints = samplePoints;
            this.sampleRate = sampleRate;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {

            return String.format("Sensor Record: [Sample Points: %s, Sample Rate: %d, Timestamp: %d]",
                    Arrays.toString(this.samplePoints.toArray()), this.sampleRate, this.timestamp);
        }
    }

    public static class EventRecord extends SkynRecord implements Serializable {

        /**
         * No constants exist for codes 6 through 10, so getEventDescription reports those codes as
         * unknown.
         */
        public static final int SHORT_BUTTON_PRESS = 0;
        public static final int LONG_BUTTON_PRESS_1 = 1;
        public static final int LONG_BUTTON_PRESS_2 = 2;
        public static final int PLACED_ON_CHARGER = 3;
        public static final int REMOVED_FROM_CHARGER = 4;
        public static final int FULLY_CHARGED = 5;
        public static final int POWER_RESTORED = 11;
        public static final int TIME_SYNCHRONIZED = 12;

        public int event;
        public byte argument;
        public long timestamp;

        EventRecord(int event, byte argument, long timestamp) {

            this.event = event;
            this.argument = argument;
            this.timestamp = timestamp;
        }

        /**
         * Maps event to text through the constants above. Any other code reaches default, which
         * prints it in lowercase hex: 7 gives "Unknown event (0x7)" and 255 gives "Unknown event
         * (0xff)".
         */
        public String getEventDescription() {
            switch (this.event) {
                case SHORT_BUTTON_PRESS:
                    return "Short button press";
                case LONG_BUTTON_PRESS_1:
                    return "Long button press 1";
                case LONG_BUTTON_PRESS_2:
                    return "Long button press 2";
                case PLACED_ON_CHARGER:
                    return "Placed on charger";
                case REMOVED_FROM_CHARGER:
                    return "Removed from charger";
                case FULLY_CHARGED:
                    return "Fully charged";
                case POWER_RESTORED:
                    return "Power restored";
                case TIME_SYNCHRONIZED:
                    return "Time synchronized";
                default:
                    return "Unknown event (0x" + Integer.toHexString(this.event) + ")";
            }
        }

        @Override
        public String toString() {

            // %02X on a byte prints its unsigned two-digit value, so an argument of (byte) -1
            // shows as FF.
            return String.format("Event Record: [Event: %s, Argument: 0x%02X, Timestamp: %d]",
                    this.getEventDescription(), this.argument, this.timestamp);
        }
    }

    /**
     * Holds a timestamp and a sample rate without any samples. It gets Serializable through
     * SkynRecord.
     */
    public static class TimingRecord extends SkynRecord {

        public long timestamp;
        public int sampleRate;

        TimingRecord(long timestamp, int sampleRate) {

            this.timestamp = timestamp;
            this.sampleRate = sampleRate;
        }

        @Override
        public String toString() {

            return String.format("Timing Record: [Timestamp: %d, Sample Rate: %d]", this.timestamp, this.sampleRate);
        }
    }

}
