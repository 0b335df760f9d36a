/*
 * Reports counters and timers to a central device metrics collector under one fixed domain. init
 * must run first. The counter and timer methods throw IllegalStateException until the collector
 * exists; the child-counter overload gets this check through the map overload it calls. Runtime
 * exceptions from the collector are logged and not rethrown.
 */
package com.amazon.pim.platform;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.metrics.CentralDeviceMetricsCollector;
import com.amazon.dcp.metrics.CrashDetectionHelper;
import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.metrics.MetricsCollector;
import com.amazon.pim.platform.api.MetricsManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MetricsManagerImpl implements MetricsManager{
    
    private final static String DOMAIN = "PIMApps";
    
    private static final String TAG = MetricsManager.class.getSimpleName();
    /**
     * Filled once in the static block, so each of the four interface levels maps to the collector
     * level of the same name.
     */
    private static final Map<Level, MetricIdentifier.Level> sLevelMap;
    static{
        sLevelMap = new HashMap<Level, MetricIdentifier.Level>(Level.values().length);
        sLevelMap.put(Level.CRITICAL, MetricIdentifier.Level.CRITICAL);
        sLevelMap.put(Level.ERROR, MetricIdentifier.Level.ERROR);
        sLevelMap.put(Level.INFO, MetricIdentifier.Level.INFO);
        sLevelMap.put(Level.WARN, MetricIdentifier.Level.WARN);
    }
    private static final String TIMER_NAME = "timer";
    private MetricsCollector mCollector;
    private Context mContext;
    /**
     * Start times keyed by caller-chosen identifier. The map is synchronized so that concurrent
     * puts and removes from timer calls stay consistent.
     */
    private Map<String, Long> mStartTimes;
    /**
     * A scratch map reused by every varargs incrementCounters call and guarded by locking the map
     * itself.
     */
    private Map<String, Integer> mChildCounters;
    
    public void init(Context context){
        mContext = context;
        mCollector = new CentralDeviceMetricsCollector(context);
        mStartTimes = Collections.synchronizedMap(new HashMap<String, Long>());
        mChildCounters = new HashMap<String, Integer>();
    }
    
    public void setupCrashDetection() {
        CrashDetectionHelper.setUpCrashDetection(mContext, DOMAIN);
    }
    
    public void incrementActivityCounter() {
        CrashDetectionHelper.incrementActivityCounter(mContext, DOMAIN);
    }

    public void incrementCounter(Level level, Component component, Event name){
        verifyInitialized();
        
        try{
            mCollector.incrementMetricCounter(new MetricIdentifier(sLevelMap.get(level), 
                    DOMAIN, component.getString(), name.getString()));
        }
        catch(RuntimeException ex){
            Log.w(TAG, "Exception encountered while trying to report metrics", ex);
        }
    }

    public void incrementCounters(Level level, Component component,
            Event name, ChildCounter... extraCounters) {
        // The lock keeps one call from clearing or refilling the shared map while another call is
        // still reporting it.
        synchronized (mChildCounters) {
            mChildCounters.clear();
            for (ChildCounter counter : extraCounters) {
                if (null != counter) {
                    // Each non-null counter is recorded with the count 1. Two counters with the
                    // same string plus a null give one entry with value 1.
                    mChildCounters.put(counter.getString(), 1);
                }
            }
            incrementCounters(level, component, name, mChildCounters);
        }
    }

    public void incrementCounters(Level level, Component component,
            Event name, Map<String, Integer> extraCounters) {
        verifyInitialized();

        try {
            mCollector.incrementMetricCounter(new MetricIdentifier(
                    sLevelMap.get(level), DOMAIN, component.getString(), name.getString()),
                    extraCounters);
        } catch (RuntimeException ex) {
            Log.w(TAG, "Exception encountered while trying to report metrics", ex);
        }
    }

    public void startTimer(String identifier) {
        verifyInitialized();
        
        // Starting an identifier that is already running overwrites its start time, so only the
        // latest start is measured.
        mStartTimes.put(identifier, System.currentTimeMillis());
    }

    public void stopTimer(Level level, String component, String name, String identifier){
        stopTimer(level, component, name, identifier, true);
    }
    
    public void stopTimerIfExists(Level level, String component, String name, String identifier){
        stopTimer(level, component, name, identifier, false);
    }
    
    private void stopTimer(Level level, String component, String name, String identifier, boolean required){
        verifyInitialized();
        
        // Removing the entry means a timer reports at most once; a second stop finds nothing.
        Long start = mStartTimes.remove(identifier);
        if(null == start){
            // Only the required variant warns about a missing start; stopTimerIfExists stays
            // silent.
            if(required){
                Log.w(TAG, "Timer not started for " + identifier);
            } 
        }
        else {
            // Elapsed wall-clock milliseconds: a start of 1000 and a current time of 1250 report
            // 250 under the timer name.
            Long total = System.currentTimeMillis() - start;
            
            try{
                mCollector.recordMetricTimerEvent(new MetricIdentifier(sLevelMap.get(level), 
                        DOMAIN, component, name), TIMER_NAME, total);
            }
            catch(RuntimeException ex){
                Log.w(TAG, "Exception encountered while trying to report metrics", ex);
            }
        }
    }
    
    public void cancelTimer(String identifier){
        verifyInitialized();
        
        // Drops the start time without reporting anything; an unknown identifier has no effect.
        mStartTimes.remove(identifier);
    }
    
    private void verifyInitialized(){
        if(null == mCollector){
            throw new IllegalStateException("MetricsManager not initialized");
        }
    }
}
