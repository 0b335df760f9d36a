package com.amazon.dp.contacts.metrics.dataHolder.countDataHolder;

import android.util.Log;

import com.amazon.dp.contacts.metrics.MetricsConstant;
import com.amazon.dp.contacts.metrics.dataHolder.AbstractMetricEventDataHolder;
import com.amazon.dp.contacts.metrics.dataHolder.EventValidationException;

/**
 * Encapsulates the required errors information needed to create an count type
 * {@link com.amazon.dp.contacts.metrics.MetricsConstant.Schema#ERROR_METRICS} event.
 * <p>
 * To use this class, create the desired Count type error metrics by using the
 * nested {@link Builder} class.
 *
 * @see AbstractMetricEventDataHolder
 */
public class ErrorMetricEventDataHolder extends AbstractMetricEventDataHolder {

    /**
     * Default group id for error metrics.
     */
    private static final String GROUP_ID = MetricsConstant.Schema.ERROR_METRICS.getGroupId();

    /**
     * Default schema id for error metrics.
     */
    private static final String SCHEMA_ID = MetricsConstant.Schema.ERROR_METRICS.getSchemaId();

    /**
     * TAG to be used for logging.
     */
    private final String TAG = ErrorMetricEventDataHolder.class.getSimpleName();

    /**
     * Holds the errors count which occurred.
     */
    private Long mErrorCount = Long.valueOf(1);

    /**
     * Creates a ErrorMetricEventDataHolder instance.
     */
    private ErrorMetricEventDataHolder() {
        // Uses the ERROR_METRICS group and schema, with no sampling rate.
        super(GROUP_ID, SCHEMA_ID);
    }

    /**
     * Sets an error name to a ErrorMetricEventDataHolder.
     *
     * @param error error name.
     */
    private void setErrorName(String error) {
        try {
            addMetricsData(Column.ERROR_NAME, error);
            // Stores the default error count of 1, so the event carries a count even when setCount
            // is never called.
            addMetricsData(Column.ERROR_COUNT, mErrorCount);
        } catch (EventValidationException e) {
            // The failure is only logged and not rethrown. The holder keeps whatever columns were
            // already accepted.
            e.printStackTrace();
            // Programmatic error.
            // - invalid value exception.
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Sets an error count to ErrorMetricEventDataHolder.
     *
     * @param count error count.
     */
    private void setErrorCount(Long count) {
        try {
            mErrorCount = count;
            // mErrorCount is assigned before validation. A rejected count changes the field, but
            // the stored ERROR_COUNT entry stays as it was.
            addMetricsData(Column.ERROR_COUNT, mErrorCount);
        } catch (EventValidationException e) {
            e.printStackTrace();
            // Programmatic error.
            // - invalid value exception.
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Creates a ErrorMetricEventDataHolder instance with error constant enum.
     */
    public static class Builder extends AbstractMetricEventDataHolder.AbstractBuilder {

        /**
         * One holder per builder. build always returns this same instance, so later setCount calls
         * change an already built holder.
         */
        private final ErrorMetricEventDataHolder dataHolder = new ErrorMetricEventDataHolder();

        /**
         * Creates an ErrorMetricEventDataHolder Builder instance.
         *
         * @param metric Indicates a metric.
         */
        public Builder(MetricsConstant.ErrorMetrics metric) {
            // add predefined fields
            dataHolder.addDefaultPredefined();
            // Writes the name and the default count. A later setCount replaces only the count.
            dataHolder.setErrorName(metric.getName());
        }

        /**
         * Sets a metric count. The default value is 1.
         *
         * @param errorCount error count.
         * @return the builder for metrics to add
         */
        public Builder setCount(Long errorCount) {
            // Replaces the ERROR_COUNT entry written by the constructor.
            dataHolder.setErrorCount(errorCount);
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
     * Columns and data types.
     * <p>
     * The column names are defined by telemetry field names.
     */
    private enum Column implements AbstractMetricEventDataHolder.AbstractColumn {
        // format (COLUMN_NAME("ColumnName in schema", DATA_TYPE))
        ERROR_NAME("ErrorName", AbstractMetricEventDataHolder.DataType.STRING),
        /**
         * The quoted names are the telemetry field names and must stay as they are for the schema.
         */
        ERROR_COUNT("ErrorCount", AbstractMetricEventDataHolder.DataType.INTEGER);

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
