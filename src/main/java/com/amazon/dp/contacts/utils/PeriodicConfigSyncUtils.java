/*
 * Schedules ConfigurationSyncService through AlarmManager using two alarms: a repeating one and a
 * one-shot retry. Both alarms send an intent built by newSyncIntent. Their intervals come from
 * readConfiguration, with the DEFAULT constants used when a key is missing or the configuration
 * cannot be read. The two alarms use different request codes so their PendingIntents never match.
 * FLAG_UPDATE_CURRENT lets a new call replace the extras, and AlarmManager replaces an alarm that
 * has an equal PendingIntent, so each call moves its alarm and never adds a second one.
 */
package com.amazon.dp.contacts.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.dp.contacts.service.ConfigurationSyncService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules the configuration syncs of {@link ConfigurationSyncService} with the AlarmManager: a
 * repeating sync at the configured repeat interval, and one-shot retries.
 */
public final class PeriodicConfigSyncUtils {
    private static final String TAG = PeriodicConfigSyncUtils.class.getSimpleName();

    /** Default time between two attempts: 1 hour. */
    public static final long DEFAULT_SYNC_RETRY_INTERVAL_MILLIS = 60 * 60 * 1000L;

    /** Default longest wait for one sync: 1 minute. */
    public static final long DEFAULT_SYNC_MAX_DURATION_MILLIS = 60 * 1000L;

    /** Default time between two regular syncs: 24 hours. */
    public static final long DEFAULT_SYNC_REPEAT_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * PendingIntent matching ignores extras, so these two codes are the only thing that keeps a
     * retry from replacing the periodic alarm, or the other way round.
     */
    private static final int PERIODIC_REQUEST_CODE = 0;
    private static final int RETRY_REQUEST_CODE = 1;

    private PeriodicConfigSyncUtils() {
    }

    /**
     * Schedules the regular configuration sync at the configured repeat interval, the first one at
     * once: the application calls this on every start, so a later first sync would be put off by
     * each restart, and the service skips a sync that is not due.
     */
    public static void initPeriodicConfigSyncing(final Context context) {
        // optLong returns the default for a missing key and also for the empty object that
        // readConfiguration returns on failure. With no key present, the interval is 86400000 ms.
        final long repeatMillis = readConfiguration(context).optLong(
                "configSyncRepeatIntervalMillis", DEFAULT_SYNC_REPEAT_INTERVAL_MILLIS);
        Log.d(TAG, "Configuration sync repeats every " + repeatMillis + " ms");
        // ELAPSED_REALTIME does not wake the device, and an inexact alarm can be batched with
        // others. The first trigger is set to now.
        getAlarmManager(context).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(), repeatMillis,
                PendingIntent.getService(context, PERIODIC_REQUEST_CODE, newSyncIntent(context),
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Schedules the regular configuration sync again, at the repeat interval of the configuration
     * now in force.
     */
    public static void updatePeriodicConfigSyncingSchedule(final Context context) {
        // Because the PendingIntent is equal to the one used before, this call replaces the
        // existing periodic alarm instead of adding another.
        initPeriodicConfigSyncing(context);
    }

    /**
     * Schedules one retry of the configuration sync, carrying its attempt number, once the
     * configured retry interval has passed.
     */
    public static void scheduleSyncRetry(final Context context, final int retryAttempt) {
        // Defaults to 3600000 ms. A retry scheduled at elapsed time T fires at about T + 3600000.
        final long retryMillis = readConfiguration(context).optLong(
                "configSyncRetryIntervalMillis", DEFAULT_SYNC_RETRY_INTERVAL_MILLIS);
        final Intent intent = newSyncIntent(context)
                .putExtra(ConfigurationSyncService.EXTRA_RETRY_ATTEMPT, retryAttempt);
        // A one-shot alarm with the same request code every time, so a newer retry replaces a
        // pending one, and its attempt extra replaces the old one as well.
        getAlarmManager(context).set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + retryMillis,
                PendingIntent.getService(context, RETRY_REQUEST_CODE, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static Intent newSyncIntent(final Context context) {
        return new Intent(context, ConfigurationSyncService.class)
                .setAction(ConfigurationSyncService.ACTION_SYNC_CONFIG);
    }

    private static AlarmManager getAlarmManager(final Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Reads the current configuration on every call. On an IOException or JSONException it logs
     * the error and returns an empty object, so the callers fall back to their defaults.
     */
    private static JSONObject readConfiguration(final Context context) {
        try {
            return RemoteConfigurationManagerUtils.createDecoratedConfigurationManager(context,
                    Constants.CONFIGURATION_APP_ID, Constants.DEFAULT_CONFIGURATION_FILE_NAME)
                    .openConfiguration().getAsJsonObject();
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Unable to read the configuration, using the defaults", e);
            return new JSONObject();
        }
    }
}
