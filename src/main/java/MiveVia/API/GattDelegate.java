package MiveVia.API;

import MiveVia.Constants.BACtrackUnit;

import android.bluetooth.BluetoothGatt;

/**
 * Wraps a GattCallbacks and a BluetoothGatt so callers get false instead of a
 * NullPointerException.
 */
class GattDelegate {
    private final GattCallbacks callbacks;
    private final BluetoothGatt gatt;

    /**
     * Every public method checks this first, so with no GATT connection all queries and setters
     * return false without touching the callbacks.
     */
    private boolean hasGatt() {
        return gatt != null;
    }

    /**
     * Ready means the Skyn pairing check passes, not a general connection test.
     */
    public boolean isReady() {
        if (!hasGatt())
            return false;
        // Copied into a local so the null check and the call use the same reference.
        GattCallbacks cb = this.callbacks;
        return cb != null && cb.isSkynPaired();
    }

    public boolean isSerialKnown() {
        if (!hasGatt())
            return false;
        GattCallbacks cb = this.callbacks;
        return cb != null && cb.isSerialNumberKnown();
    }

    public boolean isBusy() {
        if (!hasGatt())
            return false;
        GattCallbacks cb = this.callbacks;
        return cb != null && cb.isBusy();
    }

    /**
     * An UnsupportedOperationException from the callbacks is passed on to the caller, unlike
     * setLedEnabled.
     */
    public boolean setPowerOn(boolean on) throws UnsupportedOperationException {
        if (!hasGatt())
            return false;
        GattCallbacks cb = this.callbacks;
        return cb != null && cb.setPowerOn(on);
    }

    public boolean setVibrationEnabled(boolean b) {
        if (!hasGatt())
            return false;
        GattCallbacks cb = this.callbacks;
        return cb != null && cb.setVibrationEnabled(b);
    }

    public boolean setLedEnabled(boolean enabled) throws UnsupportedOperationException {
        if (!hasGatt())
            return false;
        GattCallbacks cb = this.callbacks;
        // Here UnsupportedOperationException is caught and reported as false, so callers cannot
        // tell unsupported from refused.
        if (cb != null) {
            try {
                return cb.setLedEnabled(enabled);
            } catch (UnsupportedOperationException ex) {
                return false;
            }
        }
        return false;
    }

    public boolean setSensorEnabled(boolean enabled) {
        if (!hasGatt())
            return false;
        GattCallbacks cb = this.callbacks;
        return cb != null && cb.setSensorEnabled(enabled);
    }

    public boolean isNotifyEnabled(int imageLength) {
        if (!hasGatt())
            return false;
        GattCallbacks cb = this.callbacks;
        return cb != null && cb.isNotifyEnabled(imageLength);
    }

    public boolean isFeatureSupported(int imageLength) {
        if (!hasGatt())
            return false;
        GattCallbacks cb = this.callbacks;
        return cb != null && cb.isFeatureSupported(imageLength);
    }

    public boolean setUnit(BACtrackUnit units) {
        if (!hasGatt())
            return false;
        GattCallbacks cb = this.callbacks;
        return cb != null && cb.setUnit(units);
    }

    /**
     * Either argument may be null; the guards in each method cover both.
     */
    public GattDelegate(GattCallbacks cb, BluetoothGatt gatt) {
        this.callbacks = cb;
        this.gatt = gatt;
    }


    public boolean isSyncing() {
        if (!hasGatt())
            return false;
        GattCallbacks cb = this.callbacks;
        return cb != null && cb.isSyncing();
    }

    public boolean isCalibrated() {
        if (!hasGatt())
            return false;
        GattCallbacks cb = this.callbacks;
        return cb != null && cb.isCalibrated();
    }


}
