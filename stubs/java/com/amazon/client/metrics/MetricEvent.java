package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device metrics library's event: holds its timers and counters.
 */
public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mValues = new LinkedHashMap<String, Double>();

    public MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public void addTimer(String name, double value) {
        mValues.put(name, value);
    }

    public void incrementCounter(String name, double value) {
        Double old = mValues.get(name);
        mValues.put(name, old == null ? value : old + value);
    }

    @Override
    public String toString() {
        return mProgram + "/" + mSource + " " + mValues;
    }
}
