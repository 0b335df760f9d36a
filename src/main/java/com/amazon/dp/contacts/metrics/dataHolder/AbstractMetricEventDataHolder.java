package com.amazon.dp.contacts.metrics.dataHolder;

import com.amazon.dp.contacts.metrics.MetricsUtil;
import com.amazon.minerva.client.api.Predefined;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract Metric Event Data Holder that makes use of abstract builder pattern.
 *
 * @see MetricEventDataHolder
 */
public abstract class AbstractMetricEventDataHolder implements MetricEventDataHolder {
    /**
     * Identifies the group for Metrics pipeline.
     */
    private String mGroupId;

    /**
     * The schema id indicates the columns stored in a record.
     */
    private String mSchemaId;

    /**
     * The sampling rate of the event; null when none is set.
     */
    private Integer mSamplingRate;

    /**
     * List of metrics data in set key, value pairs.
     */
    private Map<AbstractColumn, Object> metricsData = null;

    /**
     * Default and custom predefined fields.
     */
    private ArrayList<Predefined> predefineds = null;

    /**
     * Creates an AbstractMetricsEventDataHolder instance.
     *
     * @param groupId  the group for a metric
     * @param schemaId the schema for a metric.
     */
    public AbstractMetricEventDataHolder(String groupId, String schemaId) {
        // Sampling rate stays null here, so getSamplingRate returns null for every holder built
        // through this constructor.
        init(groupId, schemaId, null);
    }

    /**
     * Creates an AbstractMetricsEventDataHolder instance.
     *
     * @param groupId      the group for a metric
     * @param schemaId     the schema for a metric.
     * @param samplingRate the rate for upload a metric.
     */
    public AbstractMetricEventDataHolder(String groupId, String schemaId, Integer samplingRate) {
        // Both constructors go through init, so the map and list exist before a subclass can call
        // addMetricsData or addPredefined.
        init(groupId, schemaId, samplingRate);
    }

    /**
     * Initialize group id, schema id and sampling rate.
     *
     * @param groupId      the group for a metric
     * @param schemaId     the schema for a metric.
     * @param samplingRate the rate for upload a metric.
     */
    private void init(String groupId, String schemaId, Integer samplingRate) {
        this.mGroupId = groupId;
        this.mSchemaId = schemaId;
        this.mSamplingRate = samplingRate;
        // Keyed by column, so adding the same column again replaces the earlier value. Subclasses
        // rely on this when a count set later overwrites the default count.
        metricsData = new HashMap<AbstractColumn, Object>();
        // The ArrayList keeps insertion order and keeps duplicates. Calling addDefaultPredefined
        // twice lists each field twice.
        predefineds = new ArrayList<Predefined>();
    }

    /**
     * Adds a data entry to metricsData map.
     *
     * @param column the column to hold a data
     * @param data   the data to be held in the column
     * @throws EventValidationException if data is invalid
     */
    protected void addMetricsData(AbstractColumn column, Object data) throws EventValidationException {
        // Validate before add data
        if (MetricsUtil.validateData(column, data) == false) {
            // Nothing is stored when validation fails, so any earlier value for the same column is
            // kept.
            throw new EventValidationException("Invalid Data");
        }
        // Add valid one
        metricsData.put(column, data);
    }

    /**
     * Adds common predefined list.
     * <ul>
     * <li>MarketplaceID</li>
     * <li>Platform</li>
     * <li>CountryOfResidence</li>
     * <li>DeviceID</li>
     * <li>CustomerID</li>
     * </ul>
     */
    protected void addDefaultPredefined() {
        // Minerva SDK provides a list of predefined fields. Those predefined fields represent
        // commonly used fields that are reported by many applications.
        // The following are the predefined fields and values for Contact FW.
        addPredefined(Predefined.MARKETPLACE_ID);
        // These fields stay in the order added here, after any predefined field added earlier.
        addPredefined(Predefined.PLATFORM);
        addPredefined(Predefined.COUNTRY_OF_RESIDENCE);
        addPredefined(Predefined.DEVICE_ID);
        addPredefined(Predefined.CUSTOMER_ID);
    }

    @Override
    public String getGroupId() {
        return mGroupId;
    }

    @Override
    public String getSchemaId() {
        return mSchemaId;
    }

    @Override
    public Integer getSamplingRate() {
        return mSamplingRate;
    }

    @Override
    public ArrayList<Predefined> getPredefined() {
        // Returns the held list itself, so adding to the result changes what this holder reports.
        return predefineds;
    }

    /**
     * Returns event data.
     *
     * @return event data
     */
    public Map<AbstractColumn, Object> getMetricsData() {
        // Returns the held map itself, so changes to the result change this holder's data.
        return metricsData;
    }

    /**
     * Adds predefined data.
     *
     * @param predefined the predefined data to add
     */
    protected void addPredefined(Predefined predefined) {
        predefineds.add(predefined);
    }

    /**
     * Abstract Builder Pattern.
     * <p>
     * Each builder has a self-referential generic type and an abstract self method
     * overridden to return this in each subclass.
     *
     * @param <T> the builder for a metric
     */
    public abstract static class AbstractBuilder<T extends AbstractBuilder> {
        /**
         * Returns self object to add metrics.
         *
         * @return the builder for metrics to add
         */
        protected abstract T self();

        /**
         * Build and return AbstractMetricsEventDataHolder.
         *
         * @return the built metric data holder
         */
        public abstract AbstractMetricEventDataHolder build();
    }

    /**
     * Interface for a column.
     */
    public interface AbstractColumn {
        /**
         * @return the column name
         */
        String getName();

        /**
         * @return the column data type
         */
        DataType getType();
    }

    /**
     * Supported data types.
     */
    public enum DataType {
        INTEGER,
        DOUBLE,
        STRING,
        BOOLEAN
    }
}
