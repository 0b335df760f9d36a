/*
 * Checked exception with no fields of its own; each constructor forwards its message, cause, or
 * both to Exception unchanged, so getMessage and getCause return them.
 */
package com.amazon.dp.contacts.exceptions;

/**
 *  Exception thrown on an optimistic lock (version) conflict.
 */
public class OptimisticLockException extends Exception {

    private static final long serialVersionUID = 1L;

    public OptimisticLockException(String message) {
        super(message);
    }

    public OptimisticLockException(String message, Throwable cause) {
        super(message, cause);
    }

    public OptimisticLockException(Throwable cause) {
        super(cause);
    }
}
