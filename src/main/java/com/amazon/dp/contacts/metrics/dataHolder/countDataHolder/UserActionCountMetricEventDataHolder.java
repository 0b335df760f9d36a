package com.amazon.dp.contacts.metrics.dataHolder.countDataHolder;

import android.util.Log;

import com.amazon.dp.contacts.metrics.MetricsConstant;
import com.amazon.dp.contacts.metrics.dataHolder.AbstractMetricEventDataHolder;
import com.amazon.dp.contacts.metrics.dataHolder.EventValidationException;

/**
 * Encapsulates the required metric information needed to create an user action count type
 * metric.
 *
 * To use this class, create the desired user action count metric by using the
 * nested {@link Builder} class.
 *
 * @see {@link com.amazon.dp.contacts.metrics.dataHolder.AbstractMetricEventDataHolder}
 */
public class UserActionCountMetricEventDataHolder extends AbstractMetricEventDataHolder {


    // Default GroupId and SchemaID for user action count metrics
    private static final String GROUP_ID = MetricsConstant.Schema.USER_ACTION_COUNT_METRICS.getGroupId();
    private static final String SCHEMA_ID = MetricsConstant.Schema.USER_ACTION_COUNT_METRICS.getSchemaId();

    private final String TAG = UserActionCountMetricEventDataHolder.class.getSimpleName();

    private Long mCount = Long.valueOf(1);

    /**
     *  Create a UserActionCountMetricEventDataHolder instance
     */
    private UserActionCountMetricEventDataHolder() {
        // Uses the USER_ACTION_COUNT_METRICS group and schema, with no sampling rate.
        super(GROUP_ID, SCHEMA_ID);
    }

    private void setMetricName(String name) {
        try {
            addMetricsData(Column.METRIC_NAME, name);
            // Stores the default count of 1, so the event carries a count even when setCount is
            // never called.
            addMetricsData(Column.COUNT, mCount);
        } catch (EventValidationException e) {
            e.printStackTrace();
            // Programmatic error.
            // - invalid value exception.
            Log.d(TAG, e.getMessage());
        }
    }

    private void setMetricCount(Long count) {
        try {
            mCount = count;
            // mCount is assigned before validation. A rejected count changes the field, but the
            // stored COUNT entry keeps its earlier value.
            addMetricsData(Column.COUNT, mCount);
        } catch (EventValidationException e) {
            // Programmatic error.
            // - invalid value exception.
            e.printStackTrace();
            // The failure is only logged, so the builder keeps working and build still returns the
            // holder.
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Creates a UserActionCountMetricEventDataHolder instance
     */
    public static class Builder extends AbstractMetricEventDataHolder.AbstractBuilder {

        private final UserActionCountMetricEventDataHolder dataHolder;

        /**
         *
         * @param metric indicates a metric
         */
        public Builder(MetricsConstant.UserActionCountMetrics metric) {
            // Each builder creates its own holder, and build always returns that same instance.
            dataHolder = new UserActionCountMetricEventDataHolder();

            // add predefined fields
            dataHolder.addDefaultPredefined();
            // Predefined fields go in first. The name step then writes the default count that
            // setCount can replace.
            dataHolder.setMetricName(metric.getName());
        }

        /**
         *
         * @param count a metric count.
         * @return the builder for metrics to add
         */
        public Builder setCount(Long count) {
            // Replaces the COUNT entry. Each further call replaces it again.
            dataHolder.setMetricCount(count);
            return self();
        }

        @Override
        public AbstractMetricEventDataHolder build() {
            return dataHolder;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * Columns and data types. column names are defined by telemetry field names.
     *
     */
    private enum Column implements AbstractColumn {
        // format (COLUMN_NAME("ColumnName in schema", DATA_TYPE))
        METRIC_NAME("MetricName", DataType.STRING),
        COUNT("Count", DataType.INTEGER);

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
}
