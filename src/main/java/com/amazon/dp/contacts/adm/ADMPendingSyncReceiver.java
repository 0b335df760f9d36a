/*
 * Requests a contacts sync for the active contacts account when its broadcast arrives, and defers
 * instead while a sync for that account is running. Deferral, cancellation and the pending check
 * all build the same PendingIntent: request code 0 and an explicit intent for this receiver.
 * Setting a new alarm with it therefore replaces the old one, and at most one deferred sync is
 * outstanding. Each deferral re-arms the alarm, so the receiver keeps retrying until no sync is
 * active.
 */
package com.amazon.dp.contacts.adm;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;

import com.amazon.dp.contacts.metrics.MetricsConstant;
import com.amazon.dp.contacts.metrics.MetricsLogger;
import com.amazon.dp.contacts.metrics.dataHolder.countDataHolder.EngineeringCountMetricEventDataHolder;
import com.amazon.dp.contacts.utils.AccountsUtils;
import com.amazon.dp.contacts.utils.BundleUtils;
import com.amazon.dp.contacts.utils.Constants;

import java.util.Calendar;

/**
 * Broadcast receiver used for scheduling delayed contact sync.
 */
public class ADMPendingSyncReceiver extends BroadcastReceiver {
    private static final String TAG = ADMPendingSyncReceiver.class.getName();
    private static final String METRICS_TAG = ADMPendingSyncReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "onReceive");
        // With no active account nothing is scheduled or requested, so any retry chain ends here.
        final Account amazonContactsAccount = AccountsUtils.getActiveAmazonContactsAccount(context);

        if (amazonContactsAccount != null) {
            //If sync is in progress schedule another sync to be done in 15 sec.
            if (ContentResolver.isSyncActive(amazonContactsAccount, ContactsContract.AUTHORITY)) {
                Log.d(TAG, "Sync is active, schedule another sync");
                // Re-arms this receiver instead of requesting a sync; the alarm calls onReceive
                // again after the wait.
                scheduleSync(context, Constants.PENDING_SYNC_WAIT_INTERVAL);
            } else {
                // Clears any alarm still queued so it cannot trigger another sync after this
                // request.
                removePendingSyncs(context);
                Log.d(TAG, "Requesting sync now");
                // The extras mark this sync request as started by ADM.
                ContentResolver.requestSync(amazonContactsAccount, ContactsContract.AUTHORITY,
                        BundleUtils.createBundleForPair(Constants.SYNC_INITIATOR, Constants.ADM));
            }

        } else {
            Log.w(TAG, "Account is null");
        }
    }

    /**
     * timeOut is in milliseconds and is added to the current wall-clock time. For example, now
     * 10000 and timeOut 5000 sets the alarm for 15000.
     */
    public void scheduleSync(final Context context, final int timeOut) {
        Log.d(TAG, "Scheduling sync after " + timeOut + " ms.");
        MetricsLogger.recordMetrics(new EngineeringCountMetricEventDataHolder.Builder(
                MetricsConstant.EngineeringCountMetrics.ADM_PENDING_SYNC)
                .build());
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so the alarm set below replaces any
        // earlier one instead of adding a second.
        final PendingIntent pendingSyncIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ADMPendingSyncReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        final Calendar nextSyncTime = Calendar.getInstance();
        nextSyncTime.setTimeInMillis(System.currentTimeMillis());
        nextSyncTime.add(Calendar.MILLISECOND, timeOut);
        final AlarmManager timer = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so on a sleeping device the broadcast waits until it
        // wakes.
        timer.set(AlarmManager.RTC, nextSyncTime.getTimeInMillis(), pendingSyncIntent);
    }

    private void removePendingSyncs(final Context context) {
        Log.d(TAG, "Removing pending sync if any.");
        final PendingIntent pendingSyncIntent = PendingIntent.getBroadcast(context,
                0, new Intent(context, ADMPendingSyncReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager timer = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        timer.cancel(pendingSyncIntent);
        // Cancelling the PendingIntent as well as the alarm makes isSyncPending return false
        // afterwards, because FLAG_NO_CREATE then finds nothing.
        pendingSyncIntent.cancel();
    }

    /**
     * Only checks whether the matching PendingIntent exists; it says nothing about when the alarm
     * fires.
     */
    public final boolean isSyncPending(final Context context) {
        final Intent pendingSyncIntent = new Intent(context, ADMPendingSyncReceiver.class);
        return PendingIntent.getBroadcast(context, 0, pendingSyncIntent,
                PendingIntent.FLAG_NO_CREATE) != null;
    }
}
