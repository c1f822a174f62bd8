/*
 * Converts raw sensor readings into alcohol, temperature and scaled values, with some formulas
 * chosen by the firmware major version.
 */
package MiveVia.Skyn;

public class SkynConversions {

    /**
     * Draws a straight line through (lowPoint, concentrationLow) and (highPoint,
     * concentrationHigh), clamps the result at zero and scales it by one million. Example: points
     * (100, 0) and (300, 0.0002) give slope 1e-6 and intercept -0.0001, so tac 250 returns 150.
     */
    public static double toBreathAlcohol(int tac, SkynRecords.CalibrationResults cal) {
        double a = (cal.concentrationHigh - cal.concentrationLow);
        a /= (cal.highPoint - cal.lowPoint);
        double b = (cal.concentrationHigh - a * cal.highPoint);
        return 1000000 * Math.max(a * tac + b, 0);
    }

    public static double toTemperatureCelsius(int adc, int version) {
        if (version < 4) {
            // This should be an A/D reading using the 600mV reference.
            double mv = adc * 1000.0 * 0.6 / 2048.0;
            return -7.857923E-06 * mv * mv + mv * -0.1777501 + 204.6398;
        }

        // Calculate the resistance to use the thermistor model.
        double resistance = (65535.0/adc-1)*75000;

        // A reading of 32767 gives a resistance of about 75000.
        return 1/(0.000807443675+0.00021976186*Math.log(resistance)-1.23602784E-06*Math.pow(Math.log(resistance), 2)+1.18151526E-07*Math.pow(Math.log(resistance), 3))-273.15;
    }

    public static double scaleSensorValue(int sensorValue, int versionMajor)
    {
        double floatVal;
        if (versionMajor < 3) {
            floatVal = 0.064; // 2.048mV / 32
        } else {
            floatVal =  0.001; // 2.048mV / 2048
        }
        return sensorValue * floatVal;
    }
}
