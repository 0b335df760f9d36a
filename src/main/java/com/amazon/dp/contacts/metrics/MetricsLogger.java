package com.amazon.dp.contacts.metrics;

import android.util.Log;

import com.amazon.dp.contacts.metrics.dataHolder.AbstractMetricEventDataHolder;
import com.amazon.minerva.client.api.MetricEvent;

/**
 * Responsible for recording metrics in minerva
 */
public class MetricsLogger {

    private static final String TAG = MetricsLogger.class.getSimpleName();

    /**
     * Log all metrices to minerva client
     * @param metricEventDataHolder Metrics Data Holder
     */
    public static void recordMetrics(final AbstractMetricEventDataHolder metricEventDataHolder) {
        // A new event is built from the holder on every call. If the holder's metrics map is null,
        // this throws before anything is recorded.
        final MetricEvent metricEvent = new BasicMetricEvent(metricEventDataHolder).getEvent();
        Log.d(TAG , "Recording Metrics.." + metricEvent.toString());
        // The first call here creates the shared client.
        MetricsUtil.getAmazonMinervaClient().record(metricEvent);
    }
}
