package com.amazon.dp.contacts.metrics.dataHolder;

/**
 * Indicates that a data we try to set is not applicable.
 *
 * @see Exception
 */
public class EventValidationException extends Exception {

    /**
     * Creates an exception instance.
     *
     * @param message describes the error.
     */
    public EventValidationException(String message) {
        // Only a message is kept; no cause is chained to this exception.
        super(message);
    }
}
