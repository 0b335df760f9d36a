package com.amazon.kor.demo.lib;

import android.content.Context;

/**
 * Stand-in for the device's demo-mode library: demo mode is the system property
 * {@link #DEMO_PROPERTY}, off by default.
 */
public class DemoManager {
    public static final String DEMO_PROPERTY = "com.amazon.kor.demo";

    public DemoManager(Context context) {
    }

    public boolean isDemo() {
        return Boolean.getBoolean(DEMO_PROPERTY);
    }
}
