/*
 * Checked exception whose only constructor hands its message to Exception.
 */
package MiveVia.Exceptions;

public class BluetoothLENotSupportedException extends Exception {

	public BluetoothLENotSupportedException(String message) {
		super(message);
	}

}
