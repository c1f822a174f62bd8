/*
 * Queued command that puts a byte array on a characteristic and writes it. Completion arrives
 * through onCharacteristicWrite, which advances CommandQueue.
 */
package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import MiveVia.Utilities.HexUtil;

public class WriteCharacteristicCommand extends Command
{
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    /**
     * Kept as the given array and placed on the characteristic only when run executes, not at
     * construction.
     */
    private final byte[] value;



    public WriteCharacteristicCommand(CommandListener listener, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value)
    {
        super( listener );
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.value = value;
    }

    @Override
    public void run()
    {
        // The characteristic object carries the payload, so the value is set right before writing.
        characteristic.setValue( this.value );
        // On false the payload is logged as spaced hex and the listener is not told.
        if (!gatt.writeCharacteristic(characteristic))
            Log.d(this.tag, "Unable to call writeCharacteristic on: " + HexUtil.toSpacedHex(characteristic.getValue()));
    }
}
