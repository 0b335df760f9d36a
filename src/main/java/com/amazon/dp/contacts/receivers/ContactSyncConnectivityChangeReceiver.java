package com.amazon.dp.contacts.receivers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.dp.contacts.syncCommandSource.BackupOffHandler;
import com.amazon.dp.contacts.utils.AccountsUtil;
import com.amazon.dp.contacts.utils.AccountsUtils;

/**
 * Listens for {@link ConnectivityManager} events and triggers sync operations when either
 * a certain event has occurred or the network has been enabled.
 */
public class ContactSyncConnectivityChangeReceiver extends BroadcastReceiver
{
    private static final String TAG = ContactSyncConnectivityChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final AccountManager accountManager = AccountManager.get(context);
        // Only accounts of this type are considered. With none there is nothing to sync.
        final Account[] amazonAccounts = accountManager.getAccountsByType(AccountsUtils.LEGACY_AMAZON_ACCOUNT_TYPE);
        final AmazonAccountManager authenticatedManager = new AmazonAccountManager(context);

        if (amazonAccounts.length == 0)
        {
            Log.d(TAG, "There are no amazon accounts on the device so there is nothing to sync to " +
                    "the cloud");
            return;
        }
        // A primary account may be missing even when accounts of the type exist.
        Account account = AccountsUtil.getPrimaryAccount(amazonAccounts, authenticatedManager);
        if (account == null) {
            Log.d(TAG, "There are no amazon accounts on the device so there is nothing to sync to " +
                    "the cloud");
            return;
        }

        // got an account, see if there is a pending sync
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final ConnectivityManager connManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        final String syncState = BackupOffHandler.getPendingDeleteAllContactsStatePreference(
                context);
        Log.d(TAG, " connectivity changed. Sync state = " + syncState);
        // A pending sync-off request is retried only for the three stored states, only when the
        // active network is connected, and only when no contacts sync is already running for this
        // account.
        if ((syncState != null)
                && ("syncOffRetryNoNetwork".equals(syncState)
                    || "syncOffDeleteContacts".equals(syncState)
                    || "syncOffKeepContacts".equals(syncState))
                && (netInfo != null)
                && netInfo.isConnected()
                && !ContentResolver.isSyncActive(
                        account,
                        ContactsContract.AUTHORITY))
        {
            // There is a pending sync, network is enabled, trigger sync to delete
            // the cloud data
            final Bundle extras = new Bundle();
            // Whichever of the three states triggered the retry, the sync always receives this
            // same value.
            extras.putString("syncOff",
                    "syncOffRetryNoNetwork");

            Log.d(TAG, "Network is enabled, triggering a sync to delete the cloud contacts");
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
        }

        // This check runs whether or not the sync-off request above fired, so one broadcast can
        // request both syncs.
        final NetworkInfo wifiNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetInfo != null && wifiNetInfo.isConnected())
        {
            // If wifi is on, that is all we need
            Log.d(TAG, "WiFi is back!");
            // check if there are pending full/limited syncs requests.
            final String fullSync = prefs.getString(
                    "FULL_SYNC_KEY",
                    null);
            final String limitedSync = prefs.getString(
                    "LIMITED_SYNC_KEY",
                    null);
            // Either pending flag leads to a full sync, and performFullSync clears both flags.
            if ("FULL_SYNC_REQUESTED".equals(fullSync)
                    || "LIMITED_SYNC_REQUESTED".equals(limitedSync))
            {
                // trigger the full sync, which also covers a pending limited sync
                performFullSync(account, prefs);
            }
        } // wifi on and connected
        else if (netInfo != null && netInfo.isConnected()) {
            // No wifi, but some network connectvity found, so can request a limited sync
            Log.d(TAG, "No WiFi, but some network connectvity was detected (maybe WAN)");
            final String limitedSync = prefs.getString(
                    "LIMITED_SYNC_KEY",
                    null);
            // Without Wi-Fi only a limited sync runs. A pending full sync stays stored until Wi-Fi
            // connects.
            if ("LIMITED_SYNC_REQUESTED".equals(limitedSync))
            {
                // trigger the limited sync
                performLimitedSync(account, prefs);
            }
        } else { // this is the case where we can't find Internet connectivity
            Log.d(TAG, "No network, am I in a cave???");
            // nothing doing, just wait for WAN / Wifi to appear
        }
    }

    /**
     * Perform the limited sync.
     * @param account the {@link android.accounts.Account} for which to perform the sync
     * @param prefs the shared preferences for this application where the sync requests persist
     */
    private void performLimitedSync(final Account account, final SharedPreferences prefs)
    {
        // remove the pending request for a limited sync
        prefs.edit().remove("LIMITED_SYNC_KEY").commit();

        // trigger sync
        final Bundle syncExtras = new Bundle();
        // The sync adapter gets the same key and value that marked the pending request, so it can
        // tell this is a limited sync.
        syncExtras.putString("LIMITED_SYNC_KEY",
                "LIMITED_SYNC_REQUESTED");
        ContentResolver.requestSync(account,
                ContactsContract.AUTHORITY,
                syncExtras);
    }

    /**
     * Perform the full sync.
     * @param account the {@link android.accounts.Account} for which to perform the sync
     * @param prefs the shared preferences for this application where the sync requests persist
     */
    private void performFullSync(final Account account, final SharedPreferences prefs)
    {
        // Both flags are removed in a single commit before the sync is requested. After that, a
        // later broadcast will not request the sync again.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove("LIMITED_SYNC_KEY");
        editor.remove("FULL_SYNC_KEY");
        editor.commit();

        // trigger full sync
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
    }
}
