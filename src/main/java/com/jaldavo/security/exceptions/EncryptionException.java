package com.jaldavo.security.exceptions;

/**
 * Serves as a generic exception in case an issue arises during the process of encrypting or decrypting an asymmetric
 * or symmetric encryption message.
 */
public class EncryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves both message and cause null, so only the type says what went wrong.
	 */
	public EncryptionException() {
    }

    public EncryptionException(String message) {
        super(message);
    }

    /**
     * Per Throwable, the message becomes cause.toString(), or null when cause is null.
     */
    public EncryptionException(Throwable cause) {
        super(cause);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }

}
