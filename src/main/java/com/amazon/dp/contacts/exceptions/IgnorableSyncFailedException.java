/*
 * Checked exception with no state of its own; its three constructors hand a message, a cause, or
 * both directly to Exception.
 */
package com.amazon.dp.contacts.exceptions;

public class IgnorableSyncFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public IgnorableSyncFailedException(String message) {
        super(message);
    }

    public IgnorableSyncFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public IgnorableSyncFailedException(Throwable cause) {
        super(cause);
    }

}
