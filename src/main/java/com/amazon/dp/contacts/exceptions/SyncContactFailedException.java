/*
 * Checked exception with no extra state; the three constructors pass a message, a cause, or both
 * straight to Exception.
 */
package com.amazon.dp.contacts.exceptions;

public class SyncContactFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public SyncContactFailedException(String message) {
        super(message);
    }

    public SyncContactFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SyncContactFailedException(Throwable cause) {
        super(cause);
    }

}
