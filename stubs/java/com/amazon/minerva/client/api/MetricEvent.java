package com.amazon.minerva.client.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the metrics service library's event: holds its fields.
 */
public class MetricEvent {
    private final String mGroupId;
    private final String mSchemaId;
    private final List<Predefined> mPredefined = new ArrayList<Predefined>();
    private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();

    public MetricEvent(String groupId, String schemaId) {
        mGroupId = groupId;
        mSchemaId = schemaId;
    }

    public MetricEvent(String groupId, String schemaId, int samplingRate) {
        this(groupId, schemaId);
    }

    public void addPredefined(Predefined predefined) {
        mPredefined.add(predefined);
    }

    public void addLong(String name, long value) {
        mValues.put(name, value);
    }

    public void addDouble(String name, double value) {
        mValues.put(name, value);
    }

    public void addString(String name, String value) {
        mValues.put(name, value);
    }

    public void addBoolean(String name, boolean value) {
        mValues.put(name, value);
    }

    @Override
    public String toString() {
        return mGroupId + "/" + mSchemaId + " " + mPredefined + " " + mValues;
    }
}
