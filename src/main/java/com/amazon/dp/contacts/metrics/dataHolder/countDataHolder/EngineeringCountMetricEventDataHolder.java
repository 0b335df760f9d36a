package com.amazon.dp.contacts.metrics.dataHolder.countDataHolder;

import android.util.Log;

import com.amazon.dp.contacts.metrics.MetricsConstant;
import com.amazon.dp.contacts.metrics.dataHolder.AbstractMetricEventDataHolder;
import com.amazon.dp.contacts.metrics.dataHolder.EventValidationException;

/**
 * Encapsulates the required metric information needed to create a count type Engineering
 * {@link com.amazon.dp.contacts.metrics.MetricsConstant.Schema#ENG_COUNT_METRICS} event.
 * <p>
 * To use this class, create the desired Count metrics by using the
 * nested {@link Builder} class.
 *
 * @see AbstractMetricEventDataHolder
 */
public class EngineeringCountMetricEventDataHolder extends AbstractMetricEventDataHolder {

    /**
     * Default group id for countable metrics.
     */
    private static final String GROUP_ID = MetricsConstant.Schema.ENG_COUNT_METRICS.getGroupId();

    /**
     * Default schema id for countable metrics.
     */
    private static final String SCHEMA_ID = MetricsConstant.Schema.ENG_COUNT_METRICS.getSchemaId();

    /**
     * TAG to be used for logging.
     */
    private final String TAG = EngineeringCountMetricEventDataHolder.class.getSimpleName();

    /**
     * The number of times the count type metric has been measured.
     */
    private Long mCount = Long.valueOf(1);

    /**
     * Creates a EngineeringCountMetricsEventDataHolder instance.
     */
    private EngineeringCountMetricEventDataHolder() {
        // Uses the ENG_COUNT_METRICS group and schema, with no sampling rate.
        super(GROUP_ID, SCHEMA_ID);
    }

    /**
     * Adds an additional info to a EngineeringCountMetricEventDataHolder.
     *
     * @param name  name of the additional info.
     * @param value value of the additional info.
     */
    private void setAdditionalInfo(String name, String value) {
        try {
            // Name and value are validated separately. If the value is rejected, the name stays
            // stored without it.
            addMetricsData(Column.METRIC_EXTRA_INFO_NAME, name);
            addMetricsData(Column.METRIC_EXTRA_INFO_VALUE, value);
        } catch (EventValidationException e) {
            // The failure is only logged and not rethrown. The builder goes on, and build returns
            // the holder without the rejected column.
            e.printStackTrace();
            // Programmatic error.
            // - invalid value exception.
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Sets a metric name to a EngineeringCountMetricEventDataHolder.
     *
     * @param name name of the metric.
     */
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

    /**
     * Sets a count to a EngineeringCountMetricEventDataHolder.
     *
     * @param count count of the metric.
     */
    private void setMetricCount(Long count) {
        try {
            this.mCount = count;
            // mCount is assigned before validation. A rejected count changes the field, but the
            // stored COUNT entry keeps its earlier value.
            addMetricsData(Column.COUNT, this.mCount);
        } catch (EventValidationException e) {
            e.printStackTrace();
            // Programmatic error.
            // - invalid value exception.
            Log.d(TAG, e.getMessage());
        }
    }

    public static class Builder extends AbstractMetricEventDataHolder.AbstractBuilder {

        /**
         * One holder per builder. build always returns this same instance, so builder calls made
         * after build still change the returned holder.
         */
        private final EngineeringCountMetricEventDataHolder dataHolder = new EngineeringCountMetricEventDataHolder();

        /**
         * Creates an EngineeringCountMetricsEventDataHolder Builder instance.
         *
         * @param metric indicates a metric.
         */
        public Builder(MetricsConstant.EngineeringCountMetrics metric) {
            // add predefined fields
            dataHolder.addDefaultPredefined();
            // The name step also writes the default count, so setCount must come after this
            // constructor to take effect.
            dataHolder.setMetricName(metric.getName());
        }

        /**
         * Sets a metric count. The default value is 1.
         *
         * @param count count of the metric.
         * @return the builder for metrics to add
         */
        public Builder setCount(Long count) {
            // Replaces the COUNT entry written by the constructor. Each further call replaces it
            // again.
            dataHolder.setMetricCount(count);
            return self();
        }

        /**
         * Sets an additional info to a EngineeringCountMetricEventDataHolder.
         *
         * @param name  name of the additional info.
         * @param value value of the additional info.
         */
        public Builder setAdditionalInfo(String name, String value) {
            // A second call replaces both the name and the value, since each column holds a single
            // entry.
            dataHolder.setAdditionalInfo(name, value);
            return self();
        }

        @Override
        public AbstractMetricEventDataHolder build() {
            return dataHolder;
        }

        /**
         * Returns this.
         *
         * @return the builder for a metric to add
         */
        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * Columns and data types.
     * <p>
     * The column names are defined by telemetry field names.
     */
    private enum Column implements AbstractMetricEventDataHolder.AbstractColumn {
        // format: COLUMN_NAME("ColumnName in schema", DATA_TYPE)
        METRIC_NAME("MetricName", AbstractMetricEventDataHolder.DataType.STRING),
        /**
         * The quoted names are the telemetry field names. Renaming the constant leaves the schema
         * unchanged; changing the string does not.
         */
        COUNT("Count", AbstractMetricEventDataHolder.DataType.INTEGER),
        METRIC_EXTRA_INFO_NAME("MetricExtraInfoName", AbstractMetricEventDataHolder.DataType.STRING),
        METRIC_EXTRA_INFO_VALUE("MetricExtraInfoValue", AbstractMetricEventDataHolder.DataType.STRING);

        private final String mName;
        private final AbstractMetricEventDataHolder.DataType mType;

        Column(String name, AbstractMetricEventDataHolder.DataType type) {
            mName = name;
            mType = type;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public AbstractMetricEventDataHolder.DataType getType() {
            return mType;
        }
    }
}
