/*
 * Queued command that requests one characteristic value. The value comes back through
 * onCharacteristicRead, which also advances CommandQueue.
 */
package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

public class ReadCharacteristicCommand extends Command
{
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;

    @Override
    public void run()
    {
        // On false only a log line is written and the listener is not notified; the command stays
        // at the head until a callback or clear.
        if (!gatt.readCharacteristic(characteristic))
            Log.d(this.tag, "Unable to call readCharacteristic for UUID=" + characteristic.getUuid().toString());
    }

    public ReadCharacteristicCommand(CommandListener listener, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        super( listener );
        this.gatt = gatt;
        this.characteristic = characteristic;
    }
}
