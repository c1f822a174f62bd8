/*
 * Checked exception whose only constructor passes its message to Exception.
 */
package MiveVia.Exceptions;

public class BluetoothNotEnabledException extends Exception {

	public BluetoothNotEnabledException(String message) {
		super(message);
	}

}
