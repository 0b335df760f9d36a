package com.amazon.dcp.settings;

/**
 * Stand-in for the device settings library: the value of the system property of the same key,
 * else the default.
 */
public class SettingBoolean {
    private final String mKey;
    private final boolean mDefault;

    public SettingBoolean(String key, boolean defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public boolean getValue() {
        String value = System.getProperty(mKey);
        return value == null ? mDefault : Boolean.parseBoolean(value);
    }
}
