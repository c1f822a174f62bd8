/*
 * Queued command that opens an LE GATT connection to one device. It passes the queue's wrapping
 * callback, so every event on that connection goes through CommandQueue.
 */
package MiveVia.Commands;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

public class ConnectCommand extends Command
{
    private final BluetoothAdapter bluetoothAdapter;
    private final BluetoothDevice device;
    private final Context context;


    @Override
    public void run()
    {
        Log.d(this.tag, "connectGatt() attempted");
        // Stops any running discovery scan first. connectGatt with autoConnect false then makes a
        // direct connection attempt.
        bluetoothAdapter.cancelDiscovery();
        device.connectGatt(this.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }


    public ConnectCommand(Context context, CommandListener listener, BluetoothAdapter bluetoothAdapter, BluetoothDevice device)
    {
        super( listener );
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.device = device;
    }

    /**
     * Replaces the base behavior with a log line, so the listener gets no commandTimedOut for a
     * connection.
     */
    @Override
    void onTimeout()
    {
        Log.d(this.tag, "Connection timed out!");
    }
}
