/*
 * Builds a metrics event data holder for the latency schema. The Builder constructor creates the
 * holder through the private constructor and adds the marketplace id and platform predefined
 * fields. It then stores the metric name and the latency value in the two columns declared by
 * Column. build() hands back that one instance, and because the constructor is private the Builder
 * is the only way to obtain a holder.
 */
package com.amazon.dp.contacts.metrics.dataHolder.timeDataHolder;

import android.util.Log;

import com.amazon.dp.contacts.metrics.MetricsConstant;
import com.amazon.dp.contacts.metrics.dataHolder.AbstractMetricEventDataHolder;
import com.amazon.dp.contacts.metrics.dataHolder.EventValidationException;
import com.amazon.minerva.client.api.Predefined;

public class LatencyMetricEventDataHolder extends AbstractMetricEventDataHolder {
    private static final String GROUP_ID = MetricsConstant.Schema.LATENCY_METRICS.getGroupId();
    private static final String SCHEMA_ID = MetricsConstant.Schema.LATENCY_METRICS.getSchemaId();
    private final String TAG = LatencyMetricEventDataHolder.class.getSimpleName();

    private LatencyMetricEventDataHolder() {
        super(GROUP_ID, SCHEMA_ID);
    }

    private void addDefaultPrefined() {
        addPredefined(Predefined.MARKETPLACE_ID);
        addPredefined(Predefined.PLATFORM);
    }

    /**
     * Name and latency share one try, so a rejected name skips the latency. The failure is printed
     * and logged, not rethrown, so the Builder still completes.
     */
    private void setTimeMetricData(String metricName, Long latency) {
        try {
            addMetricsData(Column.METRIC_NAME, metricName);
            addMetricsData(Column.LATENCY, latency);
        } catch (EventValidationException e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        }
    }

    //necessary column declarations for LATENCY_METRICS
    private enum Column implements AbstractColumn {
        METRIC_NAME("MetricName", DataType.STRING),
        LATENCY("Latency", DataType.INTEGER);

        private final String mName;
        private final DataType mType;

        Column(String name, DataType type) {
            mName = name;
            mType = type;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public DataType getType() {
            return mType;
        }
    }

    //Builder to prepare required latency time metric data
    public static class Builder extends AbstractBuilder {
        private final LatencyMetricEventDataHolder dataHolder;

        public Builder(MetricsConstant.LatencyMetrics metricName, Long latency) {
            dataHolder = new LatencyMetricEventDataHolder();
            dataHolder.addDefaultPrefined();
            // The enum constant's getName() supplies the string stored in the MetricName column.
            dataHolder.setTimeMetricData(metricName.getName(), latency);
        }

        @Override
        public AbstractMetricEventDataHolder build() {
            // Each call returns the same instance.
            return dataHolder;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
