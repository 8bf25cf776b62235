package com.jalrenia.amobile.exceptions;

/**
 * Thrown when there is no status for a vehicle email.
 */
public class NoStatusForVehicleEmailException extends Exception {
	/** Standard serial UID, because exception is Serializable */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates the exception without a detail message, so getMessage() returns null.
	 */
	public NoStatusForVehicleEmailException() {}
	
	public NoStatusForVehicleEmailException(String message) {
		super(message);
	}
}
