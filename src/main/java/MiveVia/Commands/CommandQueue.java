/*
 * Serializes GATT operations. enqueue appends a command and runs it at once only if the queue was
 * empty, and the head stays in the list while it is in flight. Each completion callback forwards
 * the event to the delegate and then calls runNext, which pops the head, starts the next command
 * and arms its timeout on a main-looper Handler. Every list change happens under the commands
 * lock.
 */
package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Helps ensure only one <code>BluetoothGatt</code> call is executing at a time
 */
public class CommandQueue
{

    /**
     * The head is the command in flight. It leaves the list only through runNext after a
     * completion callback, or through clear.
     */
    private final LinkedList<Command> commands = new LinkedList<Command>();
    /**
     * Processes next command if command pending.
     */
    private void runNext()
    {
        synchronized (commands)
        {
            // Drops the finished command's pending timeout, and anything else posted on this
            // handler, before the next timeout is armed.
            handler.removeCallbacksAndMessages(null);

            // The list is empty when a callback arrives with nothing queued, such as after clear,
            // so there is nothing to pop.
            if(commands.size() == 0)
                return;

            // The head is taken to be the command whose callback just fired. With queue [A, B], A
            // is popped and B runs.
            commands.pop();
            if(commands.size() > 0){
                final Command command = commands.peek();
                // run executes while the lock is held, so a callback on another thread waits in
                // runNext until the GATT call has been issued.
                command.run();
                postTimeout(command);
            }
        }
    }

    /**
     * Posts onTimeout on the main thread after command.getTimeout() ms, 8000 by default. It only
     * notifies the command and does not pop it, so the queue still moves on only when a callback
     * arrives.
     */
    private void postTimeout(final Command command)
    {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                command.onTimeout();
            }
        }, command.getTimeout());
    }

    /**
     * Sets gatt callback.
     * @param delegate
     */
    public CommandQueue(BluetoothGattCallback delegate)
    {
        this.delegate = delegate;
        // The main looper makes timeouts fire on the UI thread, whatever thread enqueue runs on.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Clears all outgoing commands.
     */
    public void clear()
    {
        // Timeouts are removed first so that an emptied queue sends no late onTimeout for a
        // command it no longer holds.
        this.handler.removeCallbacksAndMessages(null);
        synchronized (commands)
        {
            // The in-flight GATT operation is not cancelled. Its callback still reaches runNext,
            // which returns on the empty list.
            commands.clear();
        }
    }

    /**
     * Runs the timeout of the command in flight, whether enqueue or runNext started it.
     */
    Handler handler;
    /**
     * Queues commands.  Executes if nothing in queue.
     * @param command
     */
    public void enqueue(Command command)
    {
        synchronized (commands)
        {
            // Commands that open a connection hand this wrapper to the system, so every later
            // event on that connection passes through runNext.
            command.setGattCallback(gattCallback);
            commands.add(command);

            // Size 1 means the list was empty before this add, so nothing is in flight. Otherwise
            // the command waits: enqueue A then B, and A runs now while B runs when A's callback
            // arrives.
            if (commands.size() == 1) {
                command.run();
                postTimeout(command);
            }
            //run it.
        }
    }

    /**
     * Sees every event before the next command is started. It must be non-null, since each
     * override calls it.
     */
    private BluetoothGattCallback delegate;



    /**
     * Each override calls super, forwards to the delegate, then advances the queue, so the
     * delegate handles a result before the next command's GATT call goes out.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);
            // This callback only forwards; with no runNext here, a notification never pops the
            // command in flight.
            delegate.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicRead(gatt, characteristic, status);
            delegate.onCharacteristicRead(gatt, characteristic, status);
            runNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);
            delegate.onCharacteristicWrite(gatt, characteristic, status);
            runNext();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);

            delegate.onConnectionStateChange(gatt, status, newState);

            // Both connecting and disconnecting advance the queue, which is how a ConnectCommand
            // at the head completes.
            runNext();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorRead(gatt, descriptor, status);
            delegate.onDescriptorRead(gatt, descriptor, status);
            runNext();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorWrite(gatt, descriptor, status);
            delegate.onDescriptorWrite(gatt, descriptor, status);
            runNext();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            super.onMtuChanged(gatt, mtu, status);
            delegate.onMtuChanged(gatt, mtu, status);
            runNext();
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status)
        {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            delegate.onPhyRead(gatt, txPhy, rxPhy, status);
            runNext();
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status)
        {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            delegate.onPhyUpdate(gatt, txPhy, rxPhy, status);
            runNext();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            super.onReadRemoteRssi(gatt, rssi, status);
            delegate.onReadRemoteRssi(gatt, rssi, status);
            runNext();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
            super.onReliableWriteCompleted(gatt, status);
            delegate.onReliableWriteCompleted(gatt, status);
            runNext();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);

            delegate.onServicesDiscovered(gatt, status);
            // Completes a DiscoverServicesCommand at the head of the queue.
            runNext();
        }


    };
}
