/*
 * Checks that CommandQueue times out a command whose run starts nothing, even when it is the first
 * command enqueued. The command's run is empty, so no GATT callback ever completes it, and idling
 * the main looper past the command's own timeout must report it through commandTimedOut exactly
 * once.
 */
package MiveVia.Commands

import android.bluetooth.BluetoothGattCallback
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CommandQueueTest {
    @Test
    fun aFirstCommandThatGetsNoCallbackTimesOut() {
        val timedOut = mutableListOf<Command>()
        val listener = object : Command.CommandListener {
            override fun commandComplete(command: Command) {}
            override fun commandTimedOut(command: Command) { timedOut.add(command) }
            override fun commandFailed(command: Command) {}
            override fun commandCancelled(command: Command) {}
        }
        val silent = object : Command(listener) { override fun run() {} } // its GATT call failed to start
        CommandQueue(object : BluetoothGattCallback() {}).enqueue(silent)
        // Allows 100 ms beyond silent.timeout so the timeout posted on the main looper has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(silent.timeout + 100))
        assertEquals(listOf(silent), timedOut)
    }
}
