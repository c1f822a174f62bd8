/*
 * Checked exception that carries a message and adds no other state.
 */
package MiveVia.Exceptions;

public class LocationServicesNotEnabledException extends Exception {

	public LocationServicesNotEnabledException(String message) {
		super(message);
	}

}
