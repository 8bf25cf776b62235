package com.jalrenia.amobile.exceptions;

/**
 * Thrown when a key is already in use.
 */
public class KeyAlreadyInUseException extends Exception {
    /**
     * Fixed serial version, because Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Without a message, getMessage() returns null.
     */
    public KeyAlreadyInUseException() {
    }

    public KeyAlreadyInUseException(String message) {
        super(message);
    }
}
