/*
 * Declares a metrics sink with string-named timers and leveled counters, set up through init with
 * a Context. Counters are keyed by Component, Event and ChildCounter objects, which each reduce to
 * a string through getString.
 */
package com.amazon.pim.platform.api;

import android.content.Context;

import java.util.Map;

public interface MetricsManager {

    public static interface Event {
        String getString();
    }

    public static interface ChildCounter {
        String getString();
    }

    public static interface Component {
        String getString();
    }


    public static enum Level {
        CRITICAL,
        ERROR,
        INFO,
        WARN
    }

    void init(Context context);
    void startTimer(String timerName);
    void cancelTimer(String originalTimerName);
    /**
     * The stop methods take both a current and an original timer name, while startTimer and
     * cancelTimer each take a single name.
     */
    void stopTimer(Level level, String timerName, String originalTimerName, String amazonId);
    void stopTimerIfExists(Level level, String timerName, String originalTimerName, String amazonId);
    void incrementCounter(Level level, Component component, MetricsManager.Event event);
    void incrementCounters(Level level, Component parent, Event counterName, Map<String, Integer> childValues);
    /**
     * Varargs form of the overload above, naming child counters through ChildCounter objects
     * instead of map keys paired with integer values.
     */
    void incrementCounters(Level level, Component parent, Event counterName, ChildCounter... childCounters);
    void incrementActivityCounter();
    void setupCrashDetection();
}
