package com.amazon.dp.contacts.receivers;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;

import com.amazon.dp.contacts.service.AccountSetupService;
import com.amazon.dp.contacts.utils.AccountsUtils;

/**
 * BroadcastReceiver for when the DCP is created on the device. The receiver kick off contact syncronization. It will also
 * trigger registration with ADM service
 */
public class DpContactsAccountCreatedReceiver extends BroadcastReceiver {
    private static final String DCP_ACCOUNT_ADDED_INTENT_ACTION = "com.amazon.dcp.sso.action.account.added";
    private static final String TAG = DpContactsAccountCreatedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action delivered to this receiver is ignored, so only the account-added
        // broadcast starts registration and sync setup.
        if (DCP_ACCOUNT_ADDED_INTENT_ACTION.equals(intent.getAction())) {
            //check for a DCP account
            Account primaryAccount = AccountsUtils.getActiveAccount(context);
            // With no active account, both ADM registration and the sync setting are skipped.
            if (primaryAccount == null) {
                Log.d(TAG, "There are no primary amazon accounts on the device");
                return;
            }

            AccountsUtils.registerAdm(context);

            // set this new account to sync contacts automatically
            Log.d(TAG, "Set Amazon Account to automatically sync contacts");
            ContentResolver.setSyncAutomatically(primaryAccount, ContactsContract.AUTHORITY, true);
            AccountSetupService.enqueueWork(context, intent);
        }
    }
}
