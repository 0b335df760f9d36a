package com.amazon.dcp.settings;

/**
 * Stand-in for the device settings library: the value of the system property of the same key,
 * else the default.
 */
public class SettingInteger {
    private final String mKey;
    private final int mDefault;

    public SettingInteger(String key, int defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public int getValue() {
        String value = System.getProperty(mKey);
        return value == null ? mDefault : Integer.parseInt(value);
    }
}
