package com.amazon.dp.contacts.metrics;

import com.amazon.dp.contacts.metrics.dataHolder.AbstractMetricEventDataHolder;
import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.minerva.client.api.Predefined;

import java.util.ArrayList;
import java.util.Map;

/**
 * Class to add data to a MetricEvent object
 */
public class BasicMetricEvent {

    private MetricEvent mMetricEvent = null;

    /**
     * Constructor to create a valid metric event object
     * @param metricEventDataHolder Data holding object
     */
    public BasicMetricEvent(final AbstractMetricEventDataHolder metricEventDataHolder) {
        mMetricEvent = createMetricEvent(metricEventDataHolder);
    }

    /**
     * Creates a metric event object by adding data from the passed @metricEventDataHolder
     * @param metricEventDataHolder Data store
     * @return MetricEvent object
     */
    private MetricEvent createMetricEvent(final AbstractMetricEventDataHolder metricEventDataHolder) {
        MetricEvent metricEvent;
        // A null sampling rate uses the two-argument constructor, so the client library's default
        // applies. Otherwise the rate is narrowed with intValue().
        if (metricEventDataHolder.getSamplingRate() == null) {
            metricEvent = new MetricEvent(metricEventDataHolder.getGroupId(), metricEventDataHolder.getSchemaId());
        } else {
            metricEvent = new MetricEvent(metricEventDataHolder.getGroupId(), metricEventDataHolder.getSchemaId(), metricEventDataHolder.getSamplingRate().intValue());
        }
        // Predefined entries are added before the column values.
        addPredefinedDataToEvent(metricEvent, metricEventDataHolder.getPredefined());
        addDataToMetricEvent(metricEvent, metricEventDataHolder.getMetricsData());
        return metricEvent;
    }


    /**
     * Method to add Predefined data to a metric event
     * @param metricEvent MetricEvent to which data has to be added
     * @param predefinedList List of predefined data
     */
    private void addPredefinedDataToEvent(final MetricEvent metricEvent, final ArrayList<Predefined> predefinedList) {
        // A null list adds no predefined data, and so does an empty one.
        if (predefinedList != null) {
            for (Predefined predefined : predefinedList) {
                metricEvent.addPredefined(predefined);
            }
        }
    }

    /**
     * Method to add all data in the holder of type @metricsData to the @metricEvent
     * @param metricEvent Metric event to which data has to be added
     * @param metricsData mapping between column and value
     */
    private void addDataToMetricEvent(final MetricEvent metricEvent, final Map<AbstractMetricEventDataHolder.AbstractColumn, Object> metricsData) {
        // metricsData must not be null, since entrySet() on null throws a NullPointerException.
        // Each value's runtime type must match its column's type, or the cast throws a
        // ClassCastException. A column type not in this switch adds nothing.
        for  ( Map.Entry<AbstractMetricEventDataHolder.AbstractColumn, Object> entry : metricsData.entrySet()) {
            AbstractMetricEventDataHolder.AbstractColumn column = entry.getKey();
            switch (column.getType()) {
                // INTEGER columns must hold a Long. An Integer value fails this cast.
                case INTEGER: metricEvent.addLong(column.getName(), (Long)entry.getValue());
                    break;
                case DOUBLE: metricEvent.addDouble(column.getName(), (Double)entry.getValue());
                    break;
                case STRING: metricEvent.addString(column.getName(), (String)entry.getValue());
                    break;
                case BOOLEAN: metricEvent.addBoolean(column.getName(), (Boolean)entry.getValue());
                    break;
            }
        }
    }

    /**
     * Public method to get metric event
     * @return Valid metric event object
     */
    public MetricEvent getEvent() {
        return mMetricEvent;
    }
}
