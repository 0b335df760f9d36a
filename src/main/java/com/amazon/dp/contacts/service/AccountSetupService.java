/*
 * Runs contacts account setup as queued background work. enqueueWork submits the intent under a
 * fixed job id, and onHandleWork creates an Amazon contacts account if none is active, registers
 * ADM, then sets that account's sync status to 1.
 */
package com.amazon.dp.contacts.service;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.amazon.dp.contacts.R;
import com.amazon.dp.contacts.utils.AccountsUtils;

public class AccountSetupService extends JobIntentService {
    private static final String TAG = AccountSetupService.class.getSimpleName();
    /**
     * JobIntentService expects one fixed job id per service class for all enqueued work.
     */
    private static final int JOB_ID = R.id.AccountSetupService;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(
                context,
                AccountSetupService.class,
                JOB_ID,
                work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "contacts account setup service is called" + intent.getAction());

        Account account = AccountsUtils.createIfNoActiveAmazonContactsAccount(getApplicationContext());
        AccountsUtils.registerAdm(getApplicationContext());
        AccountsUtils.setSyncStatus(account, 1);
    }
}
