package com.amazon.dp.contacts.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.dp.contacts.utils.Constants;
import com.amazon.dp.contacts.utils.PeriodicConfigSyncUtils;
import com.amazon.dp.contacts.utils.RemoteConfigurationManagerUtils;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service that syncs the configuration with a remote source.
 *
 * A sync is skipped while the last sync attempt is still recent or the last successful sync is
 * still current. Failed or throttled syncs are retried a limited number of times.
 *
 * The timestamps of the last sync attempt and the last successful sync are stored in the Android
 * preferences.
 */
public class ConfigurationSyncService extends IntentService {
    private static final String TAG
            = ConfigurationSyncService.class.getSimpleName();

    private static final String WORKER_THREAD_NAME
            = ConfigurationSyncService.class.getSimpleName();

    /**
     * The action indicating this class is being used to sync the configuration
     */
    public static final String ACTION_SYNC_CONFIG = "com.amazon.dp.contacts.action.SYNC_CONFIG";

    /**
     * An Intent extra indicating the current number of times this sync request has been retried.
     */
    public static final String EXTRA_RETRY_ATTEMPT
            = "com.amazon.dp.contacts.extra.SYNC_RETRY_ATTEMPT";

    /**
     * Stores the timestamp in milliseconds of the last successful sync attempt
     */
    public static final String PREF_LAST_SUCCESSFUL_SYNC
            = "com.amazon.dp.contacts.pref.LAST_SUCCESSFUL_SYNC";

    /**
     * Stores the timestamp in milliseconds of the last sync attempt, successful or not.
     */
    public static final String PREF_LAST_SYNC_ATTEMPT
            = "com.amazon.dp.contacts.pref.LAST_SYNC_ATTEMPT";

    /**
     * IntentService handles one intent at a time on a worker thread with this name, so
     * onHandleIntent may block while waiting for the sync.
     */
    public ConfigurationSyncService() {
        super(WORKER_THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The sync parameters are read from the currently stored configuration, not the one the
        // sync is about to fetch.
        RemoteConfigurationManager manager;

        // initialize configuration manager
        try {
            manager = RemoteConfigurationManagerUtils.createDecoratedConfigurationManager(
                    getApplicationContext(),
                    Constants.CONFIGURATION_APP_ID,
                    Constants.DEFAULT_CONFIGURATION_FILE_NAME);
        } catch (final IOException | JSONException ex) {
            Log.e(TAG, "Sync failed. Unable to initialize configuration manager", ex);
            // The retry limit is fixed at 3 here because the configuration that would supply
            // configSyncRetryAttemptLimit could not be loaded. A first request has no extra and
            // counts as attempt 0.
            scheduleSyncRetry(getApplicationContext(),
                    intent.getIntExtra(EXTRA_RETRY_ATTEMPT, 0),
                    3);
            return;
        }

        // Read the sync parameters from the current configuration
        JSONObject config = manager.openConfiguration().getAsJsonObject();

        // optLong and optInt fall back to the defaults when a key is missing or not numeric.
        long retryMillis = config.optLong("configSyncRetryIntervalMillis",
                PeriodicConfigSyncUtils.DEFAULT_SYNC_RETRY_INTERVAL_MILLIS);
        // The default of 86400000 ms is 24 hours.
        long repeatMillis =
                config.optLong("configSyncRepeatIntervalMillis",
                        PeriodicConfigSyncUtils.DEFAULT_SYNC_REPEAT_INTERVAL_MILLIS);
        int retryLimit = config.optInt("configSyncRetryAttemptLimit",
                3);
        long syncMax = config.optLong("syncMaxDurationMillis",
                PeriodicConfigSyncUtils.DEFAULT_SYNC_MAX_DURATION_MILLIS);

        // Check if the request should really be executed
        if (!isLastSyncAttemptRecent(retryMillis) && !isLastSuccessfulSyncCurrent(repeatMillis)) {
            // A sync runs only when both checks fail. For example, with retryMillis at 60000, an
            // attempt 30 s ago skips the sync even if the last success was days ago.
            int retryNumber = intent.getIntExtra(EXTRA_RETRY_ATTEMPT, 0);
            // Each callback method counts the latch down exactly once, whatever the outcome.
            final CountDownLatch latch = new CountDownLatch(1);
            manager.sync(new SyncServiceConfigurationCallback(
                    getApplicationContext(), latch, retryNumber, retryLimit));

            // Waiting keeps onHandleIntent from returning before the callback has stored the
            // timestamps and scheduled any retry. After a timeout or an interrupt, the method
            // returns and the callback may still run later.
            try {
                // wait for the sync to complete on another thread
                if (!latch.await(syncMax, TimeUnit.MILLISECONDS)) {
                    Log.e(TAG, "Timed out while waiting for the sync to end.");
                }
            } catch (final InterruptedException ex) {
                Log.e(TAG, "Worker thread interrupted while waiting for the sync to end.", ex);
            }
        } else {
            Log.i(TAG, "Skipping premature sync attempt.");
        }
    }

    /**
     * retryAttempts is the number of retries already issued. With a limit of 3, attempts 0, 1 and
     * 2 schedule retries 1, 2 and 3, and attempt 3 schedules none. A limit of 0 or less never
     * retries.
     */
    private static void scheduleSyncRetry(Context context, int retryAttempts, int retryAttemptLimit) {
        // Only do a limited number of retries
        final int newRetryAttempts = retryAttempts + 1;
        if (newRetryAttempts <= retryAttemptLimit) {
            // Tell the operating system to schedule a retry
            PeriodicConfigSyncUtils.scheduleSyncRetry(context, newRetryAttempts);
        } else {
            Log.w(TAG, "Retry limit reached, no more retries scheduled. "
                    + "Waiting for next regular sync.");
        }
    }

    /**
     * Checks to see if the last successful sync attempt is still within the configured time delta.
     *
     * @param repeatIntervalMsec
     *         the configured time delta within which a successful sync attempt is still
     *         considered current
     *
     * @return true if the last successful sync is considered current, otherwise false.
     */
    private boolean isLastSuccessfulSyncCurrent(final long repeatIntervalMsec) {
        // With no stored timestamp, the default of 0 makes the elapsed time the whole epoch time,
        // so a first run is never current. If the clock moves back past the stored time, the
        // elapsed time is negative and the result stays true.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long lastSuccessTimestamp = preferences.getLong(PREF_LAST_SUCCESSFUL_SYNC, 0L);
        boolean result = (repeatIntervalMsec > (System.currentTimeMillis() - lastSuccessTimestamp));
        Log.d(TAG, "Last successful sync is still current: " + result);
        return result;
    }

    /**
     * Checks to see if the last sync attempt is still within the configured time delta.
     *
     * @param retryIntervalMsec
     *         the configured time delta within which a sync attempt is still considered recent
     *
     * @return true if the last sync is considered recent, otherwise false.
     */
    private boolean isLastSyncAttemptRecent(final long retryIntervalMsec) {
        // A missing timestamp defaults to 0, so a first run never counts as recent.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long lastSyncAttemptTimestamp = preferences.getLong(PREF_LAST_SYNC_ATTEMPT, 0L);
        boolean result = (retryIntervalMsec > (System.currentTimeMillis()
                - lastSyncAttemptTimestamp));
        Log.d(TAG, "Last sync attempt is still recent: " + result);
        return result;
    }

    /**
     * Records the completion of the last sync attempt.
     *
     * @param wasSuccessful
     *         true if the sync was successful, false otherwise
     */
    private static void registerLastSyncTime(final Context context, final boolean wasSuccessful) {
        // Both keys get the same timestamp. The attempt time is written on every outcome, and the
        // success time only on success. commit() writes synchronously, so the values are stored
        // before the callback releases the latch.
        long nowTime = System.currentTimeMillis();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_LAST_SYNC_ATTEMPT, nowTime);
        if (wasSuccessful) {
            editor.putLong(PREF_LAST_SUCCESSFUL_SYNC, nowTime);
        }
        editor.commit();
    }

    /**
     * The callback for handling responses of calls to
     * {@link RemoteConfigurationManager#sync(ConfigurationSyncCallback)}.  Upon handling the
     * callback, this class updates the executing instance of this service to notify it is done.
     */
    private static class SyncServiceConfigurationCallback implements ConfigurationSyncCallback {
        /**
         * Static so the callback keeps no reference to the service instance, which may finish
         * before the callback runs.
         */
        private static final String TAG
                = SyncServiceConfigurationCallback.class.getSimpleName();

        private final Context mContext;
        final CountDownLatch mLatch;
        private final int mAttemptNumber;
        private final int mMaxAttempts;

        /**
         * Creates a SyncServiceConfigurationCallback
         *
         * @param context
         *         the Context that contains the SharedPreferences to store the last successful
         *         sync attempt timestamp, may not be null
         * @param latch
         *         the CountDownLatch that will be counted down when sync is done, may not be null
         * @param attempts
         *         the number of retries that have been issued
         */
        public SyncServiceConfigurationCallback(final Context context,
                                                final CountDownLatch latch,
                                                final int attempts,
                                                final int maxAttempts) {
            if (context == null) {
                throw new NullPointerException("The Context may not be null.");
            }
            if (latch == null) {
                throw new NullPointerException("The CountDownLatch may not be null");
            }

            // The application context is kept so the callback does not hold on to the caller's
            // context.
            mContext = context.getApplicationContext();
            mLatch = latch;
            mAttemptNumber = attempts;
            mMaxAttempts = maxAttempts;
        }

        /**
         * Called when the configuration was modified.
         */
        @Override
        public void onConfigurationModified(final Configuration configuration) {
            Log.d(TAG, "Configuraton was modified");
            Log.d(TAG, "Configuraton received: " + configuration.getAsJsonString());
            registerLastSyncTime(mContext, true);
            // Only a modified configuration updates the periodic schedule. An unmodified one keeps
            // the existing schedule.
            PeriodicConfigSyncUtils.updatePeriodicConfigSyncingSchedule(mContext);
            mLatch.countDown();
        }

        /**
         * Called when the configuration was not modified
         */
        @Override
        public void onConfigurationUnmodified(final Configuration configuration) {
            Log.d(TAG, "Configuraton has not been modified on the server");
            Log.d(TAG, "Configuraton received: " + configuration.getAsJsonString());
            registerLastSyncTime(mContext, true);
            mLatch.countDown();
        }

        /**
         * Called if an exception occurred while retrieving the configuration.
         */
        @Override
        public void onFailure(final Exception exception) {
            Log.d(TAG, "Failure to sync", exception);
            // A failure records an attempt but not a success, then schedules a retry counted
            // against mMaxAttempts.
            registerLastSyncTime(mContext, false);
            scheduleSyncRetry(mContext, mAttemptNumber, mMaxAttempts);
            mLatch.countDown();
        }

        /**
         * Called when the request was throttled by the remote service.
         */
        @Override
        public void onThrottle(final long throttleRequestPeriod) {
            Log.d(TAG, "Sync request was throttled");
            // The throttle period is not passed on. The retry is scheduled the same way as after a
            // failure.
            registerLastSyncTime(mContext, false);
            scheduleSyncRetry(mContext, mAttemptNumber, mMaxAttempts);
            mLatch.countDown();
        }
    }
}
