/*
 * Builds a metrics event data holder for the engineering timer schema. The Builder constructor
 * creates the holder through the private constructor and adds three predefined fields: marketplace
 * id, platform and country of residence. It then stores the metric name and the duration in the
 * two columns declared by Column. build() hands back that one instance, and because the
 * constructor is private the Builder is the only way to obtain a holder.
 */
package com.amazon.dp.contacts.metrics.dataHolder.timeDataHolder;

import android.util.Log;

import com.amazon.dp.contacts.metrics.MetricsConstant;
import com.amazon.dp.contacts.metrics.dataHolder.AbstractMetricEventDataHolder;
import com.amazon.dp.contacts.metrics.dataHolder.EventValidationException;
import com.amazon.minerva.client.api.Predefined;

/**
 * Data holder class for {@link MetricsConstant.Schema#ENG_TIME_METRICS} metrics(timer metrics)
 */

public class EngineeringTimeMetricEventDataHolder extends AbstractMetricEventDataHolder {
    /**
     * Group and schema ids come from the ENG_TIME_METRICS entry and go to the base constructor, so
     * every instance is bound to that schema.
     */
    private static final String GROUP_ID = MetricsConstant.Schema.ENG_TIME_METRICS.getGroupId();
    private static final String SCHEMA_ID = MetricsConstant.Schema.ENG_TIME_METRICS.getSchemaId();
    private final String TAG = EngineeringTimeMetricEventDataHolder.class.getSimpleName();

    private EngineeringTimeMetricEventDataHolder() {
        super(GROUP_ID, SCHEMA_ID);
    }

    private void addDefaultPrefined() {
        addPredefined(Predefined.MARKETPLACE_ID);
        addPredefined(Predefined.PLATFORM);
        addPredefined(Predefined.COUNTRY_OF_RESIDENCE);
    }

    /**
     * Both columns share one try, so a rejected name means the duration is never added. The
     * failure is printed and logged at debug level, not rethrown, so the Builder constructor still
     * completes.
     */
    private void setTimeMetricData(String metricName, Long duration) {
        try {
            addMetricsData(Column.METRIC_NAME, metricName);
            addMetricsData(Column.DURATION, duration);
        } catch (EventValidationException e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        }
    }

    //necessary column declarations for ENG_TIME_METRICS
    private enum Column implements AbstractColumn {
        METRIC_NAME("MetricName", DataType.STRING),
        DURATION("Duration", DataType.INTEGER);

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

    //builder class to prepare engineering time metric data
    public static class Builder extends AbstractBuilder {
        private final EngineeringTimeMetricEventDataHolder dataHolder;

        public Builder(MetricsConstant.EngineeringTimetMetrics metricName, Long duration) {
            dataHolder = new EngineeringTimeMetricEventDataHolder();
            dataHolder.addDefaultPrefined();
            dataHolder.setTimeMetricData(metricName.getName(), duration);
        }

        @Override
        public AbstractMetricEventDataHolder build() {
            // Every call returns the same holder rather than a new one.
            return dataHolder;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
