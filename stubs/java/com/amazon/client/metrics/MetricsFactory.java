package com.amazon.client.metrics;

/**
 * Stand-in for the device metrics library's factory.
 */
public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event);
}
