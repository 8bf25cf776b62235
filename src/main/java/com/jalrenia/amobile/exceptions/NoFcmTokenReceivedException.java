package com.jalrenia.amobile.exceptions;

/**
 * Thrown whenever the application has not received an FCM token yet,
 * however this token is required for the application to work properly.
 */
public class NoFcmTokenReceivedException extends Exception {
	/** Default serial UID, since exception is "Serializable" */
	private static final long serialVersionUID = 1L;

	/**
	 * Without a message, getMessage() returns null. Use the String constructor to give a cause.
	 */
	public NoFcmTokenReceivedException() {}
	
	public NoFcmTokenReceivedException(String message) {
		super(message);
	}
}
