package com.amazon.minerva.client.api;

/**
 * Stand-in for the metrics service library's predefined fields.
 */
public enum Predefined {
    MARKETPLACE_ID,
    PLATFORM,
    COUNTRY_OF_RESIDENCE,
    DEVICE_ID,
    CUSTOMER_ID
}
