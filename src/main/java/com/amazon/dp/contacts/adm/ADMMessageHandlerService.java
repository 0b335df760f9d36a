/*
 * Handles ADM callbacks in the job-based form, where each callback is given a Context to use. It
 * follows the same rules as ADMLegacyMessageHandlerService. Only a message of the expected sync
 * type starts a sync and may record arrival latency; other messages count as errors. Registration
 * success stores the id through SyncHandler, failure records an error metric, and unregistration
 * blanks the stored id.
 */
package com.amazon.dp.contacts.adm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.amazon.dp.contacts.metrics.MetricsConstant;
import com.amazon.dp.contacts.metrics.MetricsLogger;
import com.amazon.dp.contacts.metrics.dataHolder.countDataHolder.EngineeringCountMetricEventDataHolder;
import com.amazon.dp.contacts.metrics.dataHolder.countDataHolder.ErrorMetricEventDataHolder;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.dp.contacts.utils.Constants;

public class ADMMessageHandlerService extends ADMMessageHandlerJobBase {
    private static final String TAG = ADMMessageHandlerService.class.getName();
    private SyncHandler mSyncHandler;

    /**
     * Public and context-taking. The handler is built from the context of whichever callback
     * reaches it first, then reused, so contexts passed later are not used for it.
     */
    public SyncHandler getSyncHandler(final Context context) {
        if (mSyncHandler == null) {
            mSyncHandler = new SyncHandler(context);
        }
        return mSyncHandler;
    }

    @Override
    protected void onMessage(final Context context, final Intent intent) {
        final Bundle extras = intent.getExtras();
        // Covers absent extras, an absent message key and an unknown message type alike, since
        // equals on the constant accepts null.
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

        getSyncHandler(context).initiateSync();

        final long currentTimeStamp = System.currentTimeMillis();
        // Defaults to the current time when the sender gave none, giving a gap of 0. For example,
        // sent at 5000 and now 5400 gives 400 ms.
        final long msgSendTimeStamp = extras.getLong(Constants.ADM_TIMESTAMP_KEY, currentTimeStamp);
        final long timeToReceiveMsg = currentTimeStamp - msgSendTimeStamp;

        // Only a positive gap is recorded. Note that the metric call receives the send time, not
        // the computed gap.
        if (timeToReceiveMsg > 0) {
            Log.d(TAG, "Adm message arrival took " + timeToReceiveMsg + " ms");
            AmazonMetricsUtil.recordAdmMsgArrivalLatency(TAG, msgSendTimeStamp);
        }
    }

    @Override
    protected void onRegistered(Context context, String newRegistrationId) {
        Log.d(TAG, "ADM registration successful.");

        MetricsLogger.recordMetrics(new EngineeringCountMetricEventDataHolder.Builder(
                MetricsConstant.EngineeringCountMetrics.ADM_REGISTRATION_SUCCESS)
                .build());
        // Creates the handler from this callback's context if no earlier callback has.
        getSyncHandler(context).saveAdmRegistrationId(newRegistrationId);
    }

    @Override
    protected void onRegistrationError(Context context, String errorId) {
        Log.e(TAG, "ADM registration failed : " + errorId);

        MetricsLogger.recordMetrics(
                new ErrorMetricEventDataHolder.Builder(MetricsConstant.ErrorMetrics.ADM_REGISTRATION_ERROR)
                        .build());
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d(TAG, "onUnregistered: ADM registration removed");

        // clear the saved registration id
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        // Empty string rather than removal, so the key still exists afterwards; apply writes
        // asynchronously.
        editor.putString(Constants.SAVED_ADM_REGISTRATION_ID, "");
        editor.apply();
    }

}
