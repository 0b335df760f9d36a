/*
 * Keeps one lazily built Minerva client shared by all callers and lets it be shut down, after
 * which the next request builds a fresh one. It also checks a value against its column's type and
 * turns a nanoTime start into elapsed milliseconds. The getter and shutdown share the volatile
 * field and one lock object.
 */
package com.amazon.dp.contacts.metrics;

import com.amazon.dp.contacts.ContactsSyncAdapterApplication;
import com.amazon.dp.contacts.metrics.dataHolder.AbstractMetricEventDataHolder;
import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.AmazonMinervaClientBuilder;

/**
 * Utility for Metric
 */
public class MetricsUtil {

    private static final int NANOS_PER_MILLI = 1000000;
    
    /**
     * Volatile so the unlocked first read in getAmazonMinervaClient sees a fully built client that
     * another thread published.
     */
    private static volatile AmazonMinerva minervaClient = null;

    private static final Object synchronizedObject = new Object();

    /**
     * Public method to create a minerva client object
     * @return Minerva object
     */
    public static AmazonMinerva getAmazonMinervaClient() {

        // The outer check skips the lock once a client exists; the inner one stops two threads
        // that both saw null from building two clients.
        if (minervaClient == null) {
            synchronized (synchronizedObject) {
                if (minervaClient == null) {
                    minervaClient = (AmazonMinervaClientBuilder.standard(ContactsSyncAdapterApplication.getContactApplicationContext()))
                                    .withRegion(MetricsConstant.REGION).build();
                }
            }
        }
        return minervaClient;
    }

    /**
     * Takes the same lock so it cannot interleave with building, and clearing the field lets the
     * next get rebuild.
     */
    public static void shutdownAmazonMinerva() {
        synchronized (synchronizedObject) {
            if ( minervaClient != null) {
                minervaClient.shutdown();
                minervaClient = null;
            }
        }
    }

    public static boolean validateData(final AbstractMetricEventDataHolder.AbstractColumn column, final Object value) {
        // A value whose class does not match the column type makes the cast throw
        // ClassCastException, while null passes the cast and fails the check.
        switch(column.getType()) {
            case STRING: return validateString((String) value);
            case DOUBLE: return validateDouble((Double) value);
            case BOOLEAN: return validateBoolean((Boolean) value);
            case INTEGER: return validateInteger((Long) value);
            default: return false;
        }
    }

    private static boolean validateString(final String data) {
        // Accepts lengths 1 to 999; null, empty and 1000 or more fail.
        return (data != null && data.length() > 0 && data.length() < 1000);
    }

    private static boolean validateInteger(final Long data) {
        // Zero and negative values fail, so a measured duration of 0 ms is rejected.
        return (data != null && data > 0L);
    }

    private static boolean validateDouble(final Double data) {
        return (data != null && data > 0);
    }

    private static boolean validateBoolean(final Boolean data) {
        return (data != null);
    }

    /**
     * Convert duration from nanosecond to millisecond
     * @param startTime time, in nanoseconds, of the event
     * @return duration in millisecond from the event
     */
    public static Long getDurationMS(final long startTime){
        // Integer division truncates: a start 1,999,999 ns ago gives 1. The start must come from
        // System.nanoTime.
        return (System.nanoTime() - startTime) / NANOS_PER_MILLI;
    }
}
