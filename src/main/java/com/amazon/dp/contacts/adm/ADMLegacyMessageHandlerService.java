/*
 * Handles ADM callbacks delivered through the service-based ADMMessageHandlerBase. A message whose
 * extras carry the expected sync type starts a sync through a lazily created SyncHandler and may
 * record arrival latency. Any other message is counted as an error and dropped. Registration
 * success stores the new id through the same SyncHandler, and registration failure only logs and
 * records an error metric. Unregistration blanks the stored id in default shared preferences.
 */
package com.amazon.dp.contacts.adm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.dp.contacts.metrics.MetricsConstant;
import com.amazon.dp.contacts.metrics.MetricsLogger;
import com.amazon.dp.contacts.metrics.dataHolder.countDataHolder.EngineeringCountMetricEventDataHolder;
import com.amazon.dp.contacts.metrics.dataHolder.countDataHolder.ErrorMetricEventDataHolder;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.dp.contacts.utils.Constants;

/**
 * Service that can handle ADM message intent notifications
 */
public class ADMLegacyMessageHandlerService extends ADMMessageHandlerBase {
    private static final String TAG = ADMLegacyMessageHandlerService.class.getName();

    private SyncHandler mSyncHandler;

    /**
     * Created on first use with the application context, then reused by every later callback on
     * this service instance.
     */
    private SyncHandler getSyncHandler() {
        if (mSyncHandler == null) {
            mSyncHandler = new SyncHandler(getApplicationContext());
        }
        return mSyncHandler;
    }

    public ADMLegacyMessageHandlerService(final String className) {
        super(className);
    }

    /**
     * The platform instantiates services through a public no-argument constructor; this one passes
     * TAG as the name.
     */
    public ADMLegacyMessageHandlerService() {
        super(TAG);
    }

    @Override
    protected void onMessage(final Intent intent) {
        final Bundle extras = intent.getExtras();
        // Null extras, a missing key and any other value all take this branch. Calling equals on
        // the constant means a null string is simply unequal.
        if ((extras == null) || !Constants.ADM_SYNC_MSG.equals(extras.getString(Constants.ADM_MSG_KEY))) {
            Log.w(TAG, " ADM message received with empty or unsupported msg type, ignoring.");
            MetricsLogger.recordMetrics(new ErrorMetricEventDataHolder.Builder(
                    MetricsConstant.ErrorMetrics.ADM_INVALID_MESSAGE_RECEIVED)
                    .build());
            return;
        }

        Log.d(TAG, " ADM message received to initiate sync");
        MetricsLogger.recordMetrics(new EngineeringCountMetricEventDataHolder.Builder(
                MetricsConstant.EngineeringCountMetrics.ADM_SYNC_MESSAGE_RECEIVED)
                .build());

        // Sync starts before any timestamp handling, so a missing or odd timestamp does not affect
        // it.
        getSyncHandler().initiateSync();

        final long currentTimeStamp = System.currentTimeMillis();
        // A missing timestamp defaults to now, which makes the gap 0. For example, sent at 1000
        // and received at 1250 gives 250 ms.
        final long msgSendTimeStamp = extras.getLong(Constants.ADM_TIMESTAMP_KEY, currentTimeStamp);
        final long timeToReceiveMsg = currentTimeStamp - msgSendTimeStamp;

        // A zero or negative gap is not recorded: either no timestamp was sent, or the send time
        // is at or after the device clock.
        if (timeToReceiveMsg > 0) {
            Log.d(TAG, "Adm message arrival took " + timeToReceiveMsg + " ms");
            AmazonMetricsUtil.recordAdmMsgArrivalLatency(TAG, msgSendTimeStamp);
        }
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        Log.d(TAG, "ADM registration successful.");

        MetricsLogger.recordMetrics(new EngineeringCountMetricEventDataHolder.Builder(
                MetricsConstant.EngineeringCountMetrics.ADM_REGISTRATION_SUCCESS)
                .build());
        // The new id goes to the same SyncHandler instance that starts syncs.
        getSyncHandler().saveAdmRegistrationId(newRegistrationId);
    }

    @Override
    protected void onRegistrationError(final String errorId) {
        Log.e(TAG, "ADM registration failed : " + errorId);

        MetricsLogger.recordMetrics(
                new ErrorMetricEventDataHolder.Builder(MetricsConstant.ErrorMetrics.ADM_REGISTRATION_ERROR)
                        .build());
    }

    @Override
    protected void onUnregistered(final String registrationId) {
        Log.d(TAG, "onUnregistered: ADM registration removed");

        // clear the saved registration id
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = preferences.edit();
        // Writes an empty string instead of removing the key, so later reads get an empty id
        // rather than their default. apply saves asynchronously.
        editor.putString(Constants.SAVED_ADM_REGISTRATION_ID, "");
        editor.apply();
    }

}
