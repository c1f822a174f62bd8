/*
 * Forwards breathalyzer commands to a GattCallbacks implementation: calibration, protection bit,
 * transmit power, LED control, units and the BAC timeout. A command goes through only when the
 * delegate holds a non-null BluetoothGatt and non-null callbacks; otherwise each method returns
 * false without reaching the handler. A true result is whatever the handler reports. Both
 * references are final and set at construction, so a changed connection or handler needs a new
 * delegate.
 */
package MiveVia.API;

import MiveVia.Constants.BACtrackUnit;

import android.bluetooth.BluetoothGatt;

class GattDelegate {
    private final GattCallbacks callbacks;
    private final BluetoothGatt gatt;

    /**
     * Checks only that a BluetoothGatt was supplied; no connection state is queried.
     */
    private boolean hasGatt() {
        return gatt != null;
    }

    public boolean getBreathalyzerCalibrationResults() {
        if (!hasGatt())
            return false;
        // The && short-circuits, so null callbacks give false without any call; the other
        // forwarding methods follow the same pattern.
        return callbacks != null && callbacks.getBreathalyzerCalibrationResults();
    }

    public boolean getBreathalyzerProtectionBit() {
        if (!hasGatt())
            return false;
        return callbacks != null && callbacks.getBreathalyzerProtectionBit();
    }

    public boolean getBreathalyzerTransmitPower() {
        if (!hasGatt())
            return false;
        return callbacks != null && callbacks.getBreathalyzerTransmitPower();
    }

    /**
     * An UnsupportedOperationException from the callbacks is passed on to the caller, unlike
     * turnOnLedOne.
     */
    public boolean pulseLedOne(boolean on) throws UnsupportedOperationException {
        if (!hasGatt())
            return false;
        return callbacks != null && callbacks.pulseLedOne(on);
    }

    public boolean pulseLedTwo(boolean b) {
        if (!hasGatt())
            return false;
        return callbacks != null && callbacks.pulseLedTwo(b);
    }

    /**
     * Returns false for a missing gatt, missing callbacks, or a handler that throws
     * UnsupportedOperationException, so a caller cannot tell these three cases apart; the
     * exception itself never reaches the caller.
     */
    public boolean turnOnLedOne(boolean enabled) throws UnsupportedOperationException {
        if (!hasGatt())
            return false;
        if (callbacks != null) {
            try {
                return callbacks.turnOnLedOne(enabled);
            } catch (UnsupportedOperationException ex) {
                return false;
            }
        }
        return false;
    }

    public boolean turnOnLedTwo(boolean enabled) {
        if (!hasGatt())
            return false;
        return callbacks != null && callbacks.turnOnLedTwo(enabled);
    }

    public boolean setLedOneIntensity(int intensity) {
        if (!hasGatt())
            return false;
        return callbacks != null && callbacks.setLedOneIntensity(intensity);
    }

    public boolean setLedTwoIntensity(int intensity) {
        if (!hasGatt())
            return false;
        return callbacks != null && callbacks.setLedTwoIntensity(intensity);
    }

    public boolean writeUnitsToDevice(BACtrackUnit units) {
        if (!hasGatt())
            return false;
        return callbacks != null && callbacks.writeUnitsToDevice(units);
    }

    /**
     * Either argument may be null; every method then returns false instead of throwing.
     */
    public GattDelegate(GattCallbacks cb, BluetoothGatt gatt) {
        this.callbacks = cb;
        this.gatt = gatt;
    }


    public boolean readUnitsFromDevice() {
        if (!hasGatt())
            return false;
        return callbacks != null && callbacks.readUnitsFromDevice();
    }

    public boolean resetBACTimeout() {
        if (!hasGatt())
            return false;
        return callbacks != null && callbacks.resetBACTimeout();
    }


}
