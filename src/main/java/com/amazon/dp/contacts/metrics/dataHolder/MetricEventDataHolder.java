package com.amazon.dp.contacts.metrics.dataHolder;

import com.amazon.minerva.client.api.Predefined;

import java.util.ArrayList;

/**
 * This interface provides contract to all metrics data holder.
 */
public interface MetricEventDataHolder {

    /**
     * Group ID groups all the columns for a metric.
     *
     * @return the group id of a metric
     */
    String getGroupId();

    /**
     * The schema ID uniquely identifies the columns saved for a metric.
     *
     * @return the schema id of a metric
     */
    String getSchemaId();

    /**
     * The sampling rate determines the percentage of metric will the contacts
     * FW upload.
     *
     * @return the sampling rate of metric
     */
    public Integer getSamplingRate();

    /**
     * Each event has predefined data.  Both default and customized predefined data types
     * are held as a list of predefined enum objects.
     *
     * @return the list of predefined enum objects
     */
    ArrayList<Predefined> getPredefined();
}
