/*
 * Deletes every contact of the active Amazon contacts account from the cloud, one queued intent at
 * a time on the IntentService worker thread. onCreate resolves the account and an ADP
 * authentication method once, and onHandleIntent reuses them for each request, then reports
 * SUCCESS or FAILURE through the ResultReceiver passed in the "receiver" extra.
 */
package com.amazon.dp.contacts.sync;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.dp.contacts.service.client.DpConServiceClient;
import com.amazon.dp.contacts.utils.AccountsUtils;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;

/**
 * Handles requests to delete all contacts stored in AmazonCloud and reports the result to the caller's receiver.
 */
public class DeleteAllContactsHandler extends IntentService {

    private static final String TAG = DeleteAllContactsHandler.class.getSimpleName();
    private static final String RECEIVER_INTENT_EXTRA = "receiver";
    /**
     * Result codes sent to the caller's ResultReceiver; FAILURE also covers having no contacts
     * account.
     */
    private static final int SUCCESS = 0;
    private static final int FAILURE = 1;

    /**
     * Set once in onCreate and shared by every intent this service instance handles; null when no
     * active contacts account exists.
     */
    private Account mAccount;
    private AuthenticationMethod mAuthMethod;

    public DeleteAllContactsHandler() {
        this(DeleteAllContactsHandler.class.getName());
    }

    public DeleteAllContactsHandler(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AmazonMetricsUtil.init(this);

        mAccount = AccountsUtils.getActiveAmazonContactsAccount(getBaseContext());
        final String directedId = AccountsUtils.getActiveDirectedId(getBaseContext());
        mAuthMethod = new AuthenticationMethodFactory(getBaseContext(), directedId).newAuthenticationMethod(AuthenticationType.ADPAuthenticator);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final ResultReceiver receiver = intent.getParcelableExtra(RECEIVER_INTENT_EXTRA);
        // Starts as FAILURE, so both a null account and a SyncFailedException report 1; only a
        // call that returns normally reports 0.
        int deleteAllResultCode = FAILURE;
        if (mAccount != null) {
            try {
                Log.d(TAG, "Attempting to delete contacts from the cloud");
                DpConServiceClient dpConServiceClient = new DpConServiceClient(this);
                dpConServiceClient.deleteAllContacts(mAccount, null, false, mAuthMethod);
                deleteAllResultCode = SUCCESS;
            } catch (SyncFailedException e) {
                Log.e(TAG, "DeleteAll Failed", e);
                AmazonMetricsUtil.recordException(TAG, e);
                AmazonMetricsUtil.recordDeleteAllFailure(TAG);
            }
        }
        // The receiver is optional; without one the outcome is only logged. The empty bundle means
        // the result code alone carries the outcome.
        if (receiver != null) {
            receiver.send(deleteAllResultCode, new Bundle());
        }
    }
}
