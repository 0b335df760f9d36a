package com.amazon.dp.contacts.utils;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

/**
 * This class is a utility to use FWK Metrics is a unified way
 * 
 */
public class AmazonMetricsUtil {
    private static final String TAG = AmazonMetricsUtil.class.getSimpleName();
    /**
     * Every MetricEvent is created under this program name, so all of this class's fields group
     * under it.
     */
    static final String program = "AmazonContactsSyncAdapter";

    private static final String SYNC_TIME = "SyncTimeMS";
    public static final String GET_UPDATES_OPERATION_FAILURE_COUNT = "GetUpdatesOperationFailureCount";
    public static final String REMOTE_TO_LOCAL_SYNC_FAILURE_COUNT = "RemoteToLocalSyncFailureCount";
    public static final String GET_CONTACTS_OPERATION_FAILURE_COUNT = "GetContactsOperationFailureCount";    
    public static final String SEND_LOCAL_UPDATES_FAILURE_COUNT = "SendLocalUpdatesFailureCount";
    public static final String SEND_LOCAL_DELETE_FAILURE_COUNT = "SyncLocalDeleteFailureCount";
    public static final String PERIODIC_SYNC_COUNT = "PeriodicSyncCount";
    public static final String ADM_INITIATED_SYNC_COUNT = "AdmInitiatedSyncCount";
    public static final String LOCAL_CHANGE_INITIATED_SYNC_COUNT = "LocalChangeInitiatedSyncCount";
    public static final String MANUAL_SYNC_COUNT = "ManualSyncCount";
    public static final String SERVER_OVERWRITE_DIRTY_CONTACT_COUNT = "ServerOverwriteDirtyContactCount";
    public static final String ADM_PENDING_SYNC_COUNT = "AdmPendingSyncCount";
    public static final String ADM_INVALID_MESSAGE_RECEIVED_COUNT = "AdmInvalidMessageReceivedCount";
    public static final String ADM_SYNC_MESSAGE_RECEIVED_COUNT = "AdmSyncMessageReceivedCount";
    public static final String ADM_REGISTRATION_ERROR_COUNT = "AdmRegistrationErrorCount";
    public static final String ADM_REGISTRATION_SUCCESS_COUNT = "AdmRegistrationSuccessCount";
    public static final String ADM_UNREGISTRATION_COUNT = "AdmUnregistrationCount";
    public static final String ADM_SYNC_MESSAGE_ARRIVAL_LATENCY = "AdmSyncMessageArrivalLatency";
    
    public static final String CONTACTS_SYNC_FAILURE_COUNT = "ContactsSyncFailureCount";
    public static final String CONTACTS_SYNC_SUCCESS_COUNT = "ContactsSyncSuccessCount";
    
    public static final String CONTACT_PARSE_FAILURE_IGNORED = "ContactParseFailureIgnored";
    
    private static final String SEND_LOCAL_TIME = "SendLocalTimeMS";
    private static final String GET_REMOTE_TIME = "GetRemoteTimeMS";
    private static final String SEND_NEW_TIME = "SendLocalTimeMS";
    private static final String DELETE_ALL_TIME = "DeleteAllTimeMS";
    private static final String DELETE_ALL_SYNC_FAILURE = "DeleteAllSyncFailure";
    
    public static final String SAVE_CONTACT_OPERATION_RETRY = "SaveContactOperationRetry";
    public static final String DELETE_CONTACTS_OPERATION_RETRY = "DeleteContactsOperationRetry";
    public static final String DELETE_ALL_CONTACTS_OPERATION_RETRY = "DeleteAllContactsOperationRetry";
    
    public static final String SAVE_CONTACT_OPERATION_FAILURE_COUNT = "SaveContactOperationFailureCount";
    public static final String DELETE_CONTACTS_OPERATION_FAILURE_COUNT = "DeleteContactsOperationFailureCount";
    public static final String DELETE_ALL_CONTACTS_OPERATION_FAILURE_COUNT = "DeleteAllContactsOperationFailureCount";
    
    public static final String SAVE_CONTACT_SERVER_OPERATION_TIME = "SaveContactServerOperationTimeMS";
    public static final String SAVE_CONTACT_DB_OPERATION_TIME = "SaveContactDBOperationTimeMS";
    public static final String DELETE_CONTACTS_SERVER_OPERATION_TIME = "DeleteContactsServerOperationTimeMS";
    public static final String DELETE_CONTACTS_DB_OPERATION_TIME = "DeleteContactsDBOperationTimeMS";
    public static final String DELETE_ALL_CONTACTS_SERVER_OPERATION_TIME = "DeleteAllContactsServerOperationTimeMS";
    public static final String DELETE_ALL_CONTACTS_DB_OPERATION_TIME = "DeleteAllContactsDBOperationTimeMS";
    
    /**
     * Time to update the pending delete all contacts preference.
     */
    private static final String UPDATE_DELETE_ALL_CONTACTS_PREFERENCE_TIME = "UpdateDeleteAllContactsPreferenceTimeMS";
    private static final String TOTAL_SYNC_TIME = "TotalSyncTimeMS";
    private static final String TOTAL_SAVE_CONTACTS_OPERATION_TIME = "TotalSaveContactsOperationTimeMS";
    private static final String TOTAL_DELETE_CONTACTS_OPERATION_TIME = "TotalDeleteContactsOperationTimeMS";
    private static final String UPDATE_LOCAL_CONTACT_STATE_TIME = "UpdateLocalContactStateTimeMS";

    /**
     * Time in nanoseconds to convert to milliseconds.
     */
    private static final int NANOS_PER_MILLI = 1000000;

    /** Time to save the ADM registration ID */
    public static final String SAVE_ADM_REGISTRATION_ID_OPERATION_TIME = "SaveAdmRegistrationIdOperation";
    /**
     * Failures when saving the ADM registration ID
     */
    public static final String SAVE_ADM_REGISTRATION_ID_FAILURE_COUNT = "SaveAdmRegistrationIdFailureCount";

    /**
     * Failures of the perform sync operation
     */
    private static final String PERFORM_SYNC_FAILURE = "PerformSyncFailure";

    /**
     * Failures of saving the delete all contacts preference
     */
    private static final String SAVE_DELETE_ALL_CONTACTS_PREFERENCE_FAILURE = "DeleteAllContactsPreferenceFailure";

    /**
     * Failures of the sync performed when backup is turned off
     */
    private static final String PERFORM_BACKUP_OFF_SYNC_FAILURE = "PerformBackupOffSyncFailure";

    /**
     * Failures of updating the local contact state
     */
    private static final String UPDATE_LOCAL_CONTACT_STATE_FAILURE = "UpdateLocalContactStateFailure";

    /**
     * The object used to log metrics.
     */
    private static MetricsFactory mMetricFactory;

    /**
     * Initialize the metrics objects.
     * 
     * @param ctx
     *            The context
     */
    public static void init(Context ctx) {
        // Only the first call installs a factory, and later contexts are ignored. Use set to
        // replace it.
        if (mMetricFactory == null) {
            mMetricFactory = AndroidMetricsFactoryImpl.getInstance(ctx);
        }
    }

    /**
     * Sets the metric factory to the one provided.
     * 
     * @param mf
     *          The MetricFactory to use to create and record metrics.
     */
    public static void set(MetricsFactory mf) {
        // Replaces the factory unconditionally, even one installed by init, and accepts null.
        mMetricFactory = mf;
    }

    public static MetricsFactory getMetricFactory() {
        return mMetricFactory;
    }
    
    /**
     * Create a MetricEvent Object
     * 
     * @param className
     *      The name of the activity or service
     * @return
     *      The metric to record to
     */
    public static MetricEvent createMetric(String className) {
        // init or set must have run first. With a null factory this call throws
        // NullPointerException.
        return mMetricFactory.createMetricEvent(program, className);
    }

    /**
     * Record the current counts or timers in a Metric.
     * @param me
     *      The metric event to record
     */
    public static void record(MetricEvent me) {
       mMetricFactory.record(me);
    }

    /**
     * Calculate the duration between the current time and startTipeInNano, and record
     * to the specified class name
     * 
     * @param className
     *            The name of the class or service
     * @param name
     *            The metrics field name that this duration belongs to
     * @param startTimeInNano
     *            The time in nanotime that marks the start of this event, calculated using
     *            {@link System#nanoTime()}
     */
    public static void recordDuration(String className, String name, long startTimeInNano) {
        // A negative start is skipped and nothing is recorded.
        if (startTimeInNano < 0) {
            return;
        }

        long duration = getDurationGivenStart(startTimeInNano);

        // Each duration goes out as its own event holding a single timer.
        MetricEvent me = createMetric(className);
        me.addTimer(name, duration);
        record(me);
    }

    /**
     * Get the duration between the current time and startTimeInNano
     * 
     * @param startTimeInNano
     *            The time in nanoseconds to calculate the duration from
     * @return The duration in between now and the specified startTimeInNano in milliseconds
     */
    private static long getDurationGivenStart(long startTimeInNano) {
        // Integer division truncates. For example, 2,999,999 ns becomes 2 ms, and anything under
        // 1,000,000 ns becomes 0.
        return (System.nanoTime() - startTimeInNano) / NANOS_PER_MILLI;
    }
    
    /**
     * @param t
     *          The Throwable object from which metrics needs to be logged against
     */
    public static void recordException(String className, Throwable t) {
        // The counter is keyed by the throwable's simple class name, e.g. "RemoteException", so t
        // must not be null.
        MetricEvent me = createMetric(className);
        // store the name of the Exception as the key to the metrics
        me.incrementCounter(t.getClass().getSimpleName(), 1);
        record(me);
    }

    /**
     * Record a count to Metrics
     * @param className
     *            The class recording the count.
     * @param fieldName
     *          The field name to store the Metrics under
     * @param count
     *          The count to store in the metric
     */
    public static void recordCount(String className, String fieldName, int count) {
        MetricEvent me = createMetric(className);
        // Of the recording helpers, only this one checks for a null event before using it.
        if (me == null) {
            Log.e(TAG, "Metric Event is null");
            return;
        }
        me.incrementCounter(fieldName, count);
        record(me);
    }

    /**
     * Increment a metric field by one.
     * 
     * @param className
     *            The name of the class or service
     * @param metricName
     *            The metrics field name to increment
     */
    public static void recordIncrementByOne(String className, String metricName) {

        // Each increment is recorded as a separate event rather than being batched.
        MetricEvent me = createMetric(className);
        me.incrementCounter(metricName, 1);
        record(me);

    }

    /*
     ----------------------------------------------------------------------------------------------
     * Available Metrics
     * ---------------------------------------------------------------------------------------------
     */
  
    /**
     * Record time it takes to perform a specific operation
     * 
     * @param className
     * @param startTimeInNanos
     */
    public static void recordDurationMetric(String className, String metricName, long startTimeInNanos) {
        // The wrappers below fix the field name and otherwise behave exactly like recordDuration.
        recordDuration(className, metricName, startTimeInNanos);
    }
    
    /**
     * Record time it takes to perform a sync operation
     * 
     * @param className
     * @param startTimeInNanos
     */
    public static void recordSyncTime(String className, long startTimeInNanos) {
        recordDuration(className, SYNC_TIME, startTimeInNanos);
    }
    
    /**
     * Record the total time it takes to perform a sync.
     * 
     * @param className
     * @param startTimeInNanos
     */
    public static void recordTotalSyncTime(String className, long startTimeInNanos) {
        recordDuration(className, TOTAL_SYNC_TIME, startTimeInNanos);
    }
    
    /**
     * Record time it takes to perform a delete all operation.
     * 
     * @param className
     * @param startTimeInNanos
     */
    public static void recordDeleteAllTime(String className, long startTimeInNanos) {
        recordDuration(className, DELETE_ALL_TIME, startTimeInNanos); 
    }

    /**
     * Record time it takes to get remote changes
     * 
     * @param className
     * @param startTimeInNanos
     */
    public static void recordGetRemoteChangesTime(String className, long startTimeInNanos) {
        recordDuration(className, GET_REMOTE_TIME, startTimeInNanos);
    }

    /**
     * Record time it takes to send new local contacts
     * 
     * @param className
     * @param startTimeInNanos
     */
    public static void recordSendNewContactsTime(String className, long startTimeInNanos) {
        // New-contact sends are timed under the SendLocalTimeMS field.
        recordDuration(className, SEND_LOCAL_TIME, startTimeInNanos);
    }
    
    /**
     * Record time it takes to update the pending delete all contacts preference.
     * 
     * @param className
     * @param startTimeInNanos
     */
    public static void recordUpdatePendingDeleteAllContactsPreferenceTime(String className, long startTimeInNanos) {
        recordDuration(className, UPDATE_DELETE_ALL_CONTACTS_PREFERENCE_TIME, startTimeInNanos);
    }

    /**
     * Record time it takes to execute all operations and wait for callbacks during a delete contacts operation.
     * 
     * @param className
     * @param startTimeInNanos
     */
    public static void recordTotalDeleteContactsOperationTime(String className, long startTimeInNanos) {
        recordDuration(className, TOTAL_DELETE_CONTACTS_OPERATION_TIME, startTimeInNanos);
    }

    /**
     * Record time it takes to execute all operations and wait for callbacks during a save contacts operation.
     * 
     * @param className
     * @param startTimeInNanos
     */
    public static void recordTotalSaveContactsOperationTime(String className, long startTimeInNanos) {
        recordDuration(className, TOTAL_SAVE_CONTACTS_OPERATION_TIME, startTimeInNanos);
    }
    
     /**
     * Record time it takes to update the Contacts Sync Adapter and the UI of a local contact.
     * 
     * @param className
     * @param startTimeInNanos
     */
    public static void recordUpdateLocalContactStateTime(String className, long startTimeInNanos) {
        recordDuration(className, UPDATE_LOCAL_CONTACT_STATE_TIME, startTimeInNanos);
    }

    /**
     * Record Delete All Operation Failure
     * 
     * @param className
     */
    public static void recordDeleteAllFailure(String className) {
        // Each failure helper below adds exactly 1 to its own counter field.
        recordCount(className, DELETE_ALL_SYNC_FAILURE, 1);
    }

    /**
     * Record Save Delete All Contacts Preference Operation Failure
     * 
     * @param className
     */
    public static void recordSaveDeleteAllContactsPreferenceFailure(String className) {
        recordCount(className, SAVE_DELETE_ALL_CONTACTS_PREFERENCE_FAILURE, 1);
    }

    /**
     * Record Perform Sync Operation Failure
     * 
     * @param className
     */
    public static void recordPerformSyncFailure(String className) {
        recordCount(className, PERFORM_SYNC_FAILURE, 1);
    }

    /**
     * Record Perform Backup Off Sync Operation Failure
     * 
     * @param className
     */
    public static void recordPerformBackupOffSyncFailure(String className) {
        recordCount(className, PERFORM_BACKUP_OFF_SYNC_FAILURE, 1);
    }

    /**
     * Record Update Local Contact State Operation Failure
     * 
     * @param className
     */
    public static void recordUpdateLocalContactStateFailure(String className) {
        recordCount(className, UPDATE_LOCAL_CONTACT_STATE_FAILURE, 1);
    }

     /**
     * Record the ADM message arrival latency in millis. This is the time between the given
     * message time and now.
     *
     * @param className
     *       The class name where the latency was calculated.
     * @param msgTimeInMilli
     *      The time in millis the message was sent.
     */
     public final static void recordAdmMsgArrivalLatency(String className, long msgTimeInMilli) {
          // The message time is compared against this device's wall clock, so the two clocks
          // differing skews the result.
          long latencyInMillis = System.currentTimeMillis() - msgTimeInMilli;

          // A zero or negative latency, such as a timestamp at or after now, is dropped rather
          // than recorded.
          if (latencyInMillis > 0) {
              MetricEvent me = createMetric(className);
              me.addTimer(ADM_SYNC_MESSAGE_ARRIVAL_LATENCY, latencyInMillis);
              record(me);
          }
     }
     
     /**
      * Record the reason for initiating Contacts Sync
      *
      * @param className
      *       The class name where the sync was attempted.
      * @param syncReason
      *      The reason why we are running the sync.
      */
     public final static void recordContactsSyncReason(String className, Constants.SyncReason syncReason) {
          // PERIODIC_SYNC_COUNT is the fallback, so PERIODIC_SYNC and any reason without a case
          // below are counted as periodic. A null syncReason throws NullPointerException at the
          // switch.
          String counterId = PERIODIC_SYNC_COUNT;
          switch (syncReason) {
          case MANUAL_SYNC:
              counterId = MANUAL_SYNC_COUNT;
              break;
          case LOCAL_CHANGE_INITIATED_SYNC:
              counterId = LOCAL_CHANGE_INITIATED_SYNC_COUNT;
              break;
          case ADM_INITIATED_SYNC:
              counterId = ADM_INITIATED_SYNC_COUNT;
              break;
          case PERIODIC_SYNC:
              default:
                  break;
          }
          recordIncrementByOne(className, counterId);
     }
}
