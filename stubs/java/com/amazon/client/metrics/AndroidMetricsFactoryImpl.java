package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the device metrics library's factory: logs what is recorded.
 */
public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final String TAG = "Metrics";

    public static MetricsFactory getInstance(Context context) {
        return new AndroidMetricsFactoryImpl();
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
        Log.i(TAG, "record " + event);
    }
}
