/*
 * Base for one queued GATT operation. A subclass puts its call in run, CommandQueue injects the
 * shared callback through setGattCallback before running it, and the queue calls onTimeout after
 * getTimeout milliseconds. Listener events are sent only when a listener was given.
 */
package MiveVia.Commands;

import android.bluetooth.BluetoothGattCallback;

public abstract class Command implements Runnable
{
    public long getTimeout()
    {
        return timeout;
    }

    /**
     * Only notifies the listener; the command stays in CommandQueue and its posted timeout is not
     * removed.
     */
    public void cancel()
    {
        if(this.listener != null)
            this.listener.commandCancelled( this );
    }

    public interface CommandListener
    {
        void commandComplete( Command command );

        void commandTimedOut( Command command);

        void commandFailed( Command command );

        void commandCancelled( Command command );
    }

    CommandListener listener;
    /**
     * Default of 8000 ms. The queue reads it when the command starts running, so setTimeout has an
     * effect only before then.
     */
    private long timeout = 1000 * 8;
    String tag = "BACtrackAPI";



    /**
     * Allows the command to modified for custom timeouts
     * @param timeout default command timeout
     */
    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    void setGattCallback(BluetoothGattCallback gattCallback)
    {
        this.gattCallback = gattCallback;
    }
    /**
     * Null until CommandQueue.enqueue sets it, so a subclass that passes it on in run must be
     * enqueued rather than run directly.
     */
    BluetoothGattCallback gattCallback;

    void onTimeout()
    {
        if(this.listener != null)
        {
            this.listener.commandTimedOut(this);
        }
    }

    public Command(CommandListener listener)
    {
        this.listener = listener;
    }
}
