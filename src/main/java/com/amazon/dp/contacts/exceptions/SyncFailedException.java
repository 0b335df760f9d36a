/*
 * Checked exception with no added fields; its constructors forward a message, a cause, or both to
 * Exception.
 */
package com.amazon.dp.contacts.exceptions;

public class SyncFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public SyncFailedException(String message) {
        super(message);
    }

    public SyncFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SyncFailedException(Throwable cause) {
        super(cause);
    }

}
