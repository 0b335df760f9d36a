package com.amazon.dcp.metrics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the device's crash-detection metrics: logs that it was set up.
 */
public class CrashDetectionHelper {
    public static void setUpCrashDetection(Context context) {
        Log.d("CrashDetectionHelper", "crash detection set up for " + context.getPackageName());
    }
}
