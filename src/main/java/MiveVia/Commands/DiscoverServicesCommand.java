/*
 * Queued command that starts service discovery on an open connection. The result arrives through
 * onServicesDiscovered, which advances CommandQueue.
 */
package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

public class DiscoverServicesCommand extends Command
{
    private final BluetoothGatt gatt;


    @Override
    void onTimeout()
    {
        // On timeout the connection is dropped first, then the base class tells the listener.
        if(this.gatt != null)
        {
            Log.d(this.tag, "Services not discovered within time-out, disconnecting.");
            gatt.disconnect();
        }
        super.onTimeout();
    }

    public DiscoverServicesCommand(CommandListener listener, BluetoothGatt gatt)
    {
        super( listener );
        this.gatt = gatt;
    }

    @Override
    public void run()
    {
        if(this.gatt != null)
        {
            // false means discovery did not start, so it disconnects and reports failure. true
            // returns and waits for the callback.
            if (!gatt.discoverServices())
            {
                Log.e(this.tag, "Service discovery failed");
                gatt.disconnect();
            }else return;
        }
        // Also reached when gatt is null.
        if (this.listener != null)
            this.listener.commandFailed(this);
    }

}
