package com.amazon.minerva.client.api;

import android.util.Log;

/**
 * Stand-in for the metrics service client: logs what is recorded.
 */
public class AmazonMinerva {
    private static final String TAG = "Minerva";

    public void record(MetricEvent event) {
        Log.i(TAG, "record " + event);
    }

    public void shutdown() {
    }
}
