/*
 * Checked exception with no extra state; callers must catch or declare it, and the constructors
 * forward message and cause to Exception.
 */
package com.amazon.dp.contacts.exceptions;

/**
 * Sync page failed exception
 */
public class SyncPageFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public SyncPageFailedException(String message) {
        super(message);
    }

    public SyncPageFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SyncPageFailedException(Throwable cause) {
        super(cause);
    }

}
