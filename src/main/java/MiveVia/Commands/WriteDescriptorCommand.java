/*
 * Queued command that writes a descriptor whose value the caller has already set. Completion
 * arrives through onDescriptorWrite, which advances CommandQueue.
 */
package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class WriteDescriptorCommand extends Command
{

    private final BluetoothGatt gatt;
    private final BluetoothGattDescriptor descriptor;

    @Override
    public void run()
    {
        // The boolean result is neither checked nor logged here.
        gatt.writeDescriptor(descriptor);
    }

    public WriteDescriptorCommand(CommandListener listener, BluetoothGatt gatt, BluetoothGattDescriptor descriptor)
    {
        super( listener );
        this.gatt = gatt;
        this.descriptor = descriptor;
    }
}
