package com.amazon.pim.metrics;

import android.content.Context;

import java.util.Map;

public class PimMetricsLoggingHelper {
    
    /**
     * Set once by init and never cleared; every static call below throws until then.
     */
    private static MetricsManager sManager = null;
    
    /**
     * Re-exports the MetricsManager levels under this helper's name.
     */
    public static class Level{
        public static final MetricsManager.Level CRITICAL = MetricsManager.Level.CRITICAL;
        public static final MetricsManager.Level ERROR = MetricsManager.Level.ERROR;
        public static final MetricsManager.Level INFO = MetricsManager.Level.INFO;
        public static final MetricsManager.Level WARN = MetricsManager.Level.WARN;
    }
    
    /**
     * The Domains for the account by package
     * We use the dynamic way to register for this since its not known before which accounts will be
     * used on the device.
     * 
     */
    public static class AccountDomains implements MetricsManager.ChildCounter{
        private String mValue;
        
        private AccountDomains(String value){
            mValue = value;
        }
        
        public final String getString() {
            return mValue;
        }
        public final static AccountDomains valueOf(String value){
            return new AccountDomains(value);
        }

    };
    
    /**
     * The components for PIM monitoring
     *
     */
    public enum Components implements MetricsManager.Component {
        /**
         * These strings, not the constant names, are what getString returns; renaming a constant
         * leaves the reported string unchanged.
         */
        PIM_USAGE("PimUsage"),
        ACCOUNT_SETUP("AccountSetup");

        private String mValue;
        
        private Components(String value){
            mValue = value;
        }
        
        public final String getString() {
            return mValue;
        }
    };
    
    /**
     * Defines the Child Counters that can be attached to the events.
     *
     */
    public enum ChildCounters implements MetricsManager.ChildCounter {
        EMAIL_PERIOD_USAGE("EmailPeriodUsage"),
        CALENDAR_PERIOD_USAGE("CalendarPeriodUsage");

        private String mValue;
        
        private ChildCounters(String value){
            mValue = value;
        }
        
        public final String getString() {
            return mValue;
        }
    };
    
    /**
     * The events for PIM monitoring
     */
    public enum Events implements MetricsManager.Event {
        NEW_USER("NewUser"),
        PERIOD_USAGE("PeriodUsage"),
        ACCOUNT_SETUP_STARTED("AccountSetupStarted"),
        ACCOUNT_SETUP_FAILED("AccountSetupFailed"),
        ACCOUNT_SETUP_ABANDONED("AccountSetupAbandoned");
        

        private String mValue;
        
        private Events(String value){
            mValue = value;
        }
        
        public final String getString() {
            return mValue;
        }
    };
    
    /**
     * Only the first call creates and initializes the manager; later contexts are ignored. Sharing
     * the lock with getMetricsManager keeps callers from getting a manager before its init has
     * finished.
     */
    public synchronized static void init(Context ctx){
        if( sManager == null){
            sManager = new MetricsManagerImpl();
            sManager.init(ctx);
        }
    }
    
    /**
     * Increment counter monitoring event
     * @param component the component owning the event
     * @param name the name of the event that happened
     */
    public static void incrementCounter(MetricsManager.Component component, MetricsManager.Event name){
        // Always reported at INFO level; throws if init has not run.
        getMetricsManager().incrementCounter(Level.INFO,
                component, name);
    }
    
    /**
     * Increment counter monitoring event
     * @param component the component owning the event
     * @param event the name of the event that happened
     * @param extraCounters counters that will be added to the event
     */
    public static void incrementCounters(MetricsManager.Component component,
            MetricsManager.Event event, Map<String, Integer> extraCounters) {
        // Also INFO level; the map is handed on as given.
        getMetricsManager().incrementCounters(Level.INFO,
                component, event, extraCounters);
    }

    /**
     * Increment counter monitoring event
     * @param component the component owning the event
     * @param event the name of the event that happened
     * @param extraCounters counters that will be added to the event
     */
    public static void incrementCounters(MetricsManager.Component component,
            MetricsManager.Event event,
            MetricsManager.ChildCounter... extraCounters) {
        getMetricsManager().incrementCounters(Level.INFO,
                component, event, extraCounters);
    }
    
    /**
     * Get the metrics manager to send more fine grained metrics not supported by the counter above like timers
     */
    public synchronized static MetricsManager getMetricsManager(){
        // Throws rather than initializing lazily, since no Context is available here.
        if( sManager == null){
            throw new RuntimeException("Metrics Manager not intialized");
        }
        return sManager;
    }
    

    /**
     * Protected rather than private, so subclasses are still possible; every member is static.
     */
    protected PimMetricsLoggingHelper()
    {
        
    }
}
