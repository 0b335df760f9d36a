/*
 * Checked exception adding nothing to Exception; callers must catch or declare it, and its
 * constructors pass the message and cause through unchanged.
 */
package com.amazon.dp.contacts.exceptions;

/**
 * Retry able sync failed exception
 */
public class RetryableSyncFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public RetryableSyncFailedException(String message) {
        super(message);
    }

    public RetryableSyncFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public RetryableSyncFailedException(Throwable cause) {
        super(cause);
    }

}
