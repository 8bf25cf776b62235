package com.jaldavo.security.exceptions;

/**
 * Serves as a generic exception in case an issue arises during the process of creating or verifying a signature.
 */
public class SignatureException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves message and cause null. Shares its simple name with java.security.SignatureException,
	 * so imports must name this package.
	 */
	public SignatureException() {
    }

    public SignatureException(String message) {
        super(message);
    }

    public SignatureException(Throwable cause) {
        super(cause);
    }

    public SignatureException(String message, Throwable cause) {
        super(message, cause);
    }

}
