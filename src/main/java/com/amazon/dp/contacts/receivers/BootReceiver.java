package com.amazon.dp.contacts.receivers;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;

import com.amazon.dp.contacts.utils.AccountsUtils;

/**
 * A broadcast receiver that listens for device boot completed events.
 * If the device is registered but has no contacts account, the account is
 * created, a MIGRATE_LEGACY_CONTACTS intent is broadcast so that user data
 * from the legacy account is migrated, ADM is registered and the sync state
 * of the legacy account is carried over.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = BootReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored; account setup only runs on boot completed.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            final boolean isDeviceRegistered = AccountsUtils.isDeviceRegistered(context);
            final boolean hasContactsAccount = (AccountsUtils.getActiveAmazonContactsAccount(context) != null);
            // if we don't have an account and the device is registered then create the account
            if (isDeviceRegistered && !hasContactsAccount) {
                Log.i(TAG, "Device is registered but has no contacts account; creating account");
                Account createdAccount = AccountsUtils.createAmazonContactsAccount(context);
                sendMigrateContactsIntent(context);
                AccountsUtils.registerAdm(context);
                // The new account starts with whatever sync state the legacy account had, so a
                // user who turned syncing off keeps it off.
                int prevSyncStatus = getPreviousSyncState(context);
                AccountsUtils.setSyncStatus(createdAccount, prevSyncStatus);
            }
        }
    }

    /**
     * Returns 0 if the legacy account was marked as not syncable, otherwise 1,
     * so that our contacts account keeps the same sync state.
     */
    private int getPreviousSyncState(Context context) {
        // Defaults to syncable. Only an explicit 0 turns it off. A missing legacy account or a
        // negative ("unknown") getIsSyncable result keeps 1.
        int syncStatus = 1;

        Account legacyAccount = AccountsUtils.getLegacyAmazonAccount(context);
        if (legacyAccount != null) {
            int legacySyncStatus = ContentResolver.getIsSyncable(legacyAccount, ContactsContract.AUTHORITY);
            if (legacySyncStatus == 0) {
                syncStatus = 0;
            }
        }
        return syncStatus;
    }

    /**
     * Sends a system wide broadcast notification that causes the contacts
     * to be migrated from the legacy account to our current
     * contacts account.
     */
    private void sendMigrateContactsIntent(Context context) {
        // No package or component is set, so every receiver registered for this action gets the
        // broadcast.
        Intent migrationIntent = new Intent("com.amazon.dp.contacts.action.MIGRATE_LEGACY_CONTACTS");
        context.sendBroadcast(migrationIntent);
    }

}
