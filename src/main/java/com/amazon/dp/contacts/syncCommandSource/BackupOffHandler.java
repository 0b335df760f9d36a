package com.amazon.dp.contacts.syncCommandSource;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.amazon.dp.contacts.commands.UpdateLocalContactStateCommand;
import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.dp.contacts.service.client.DpConServiceClient;
import com.amazon.dp.contacts.utils.AccountsUtils;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;

/**
 * This IntentService is used when backup is turned off by the user. This service deletes all of the
 * contacts from the server.
 */
public class BackupOffHandler extends IntentService {
    /**
     * Used both as the log tag and as the class name under which this service's metrics are
     * recorded.
     */
    private static final String TAG = BackupOffHandler.class.getSimpleName();
    
    // Constants for success and failure of deleting all contacts.
    private static final int SUCCESS = 0;
    /**
     * These are the result codes passed to the caller's ResultReceiver. Anything other than a
     * completed delete reports FAILURE.
     */
    private static final int FAILURE = 1;

    /**
     * Preference key of the pending delete-all contacts state.
     */
    public static final String PENDING_DELETE_ALL_CONTACTS_STATE_KEY =
            "PENDING_DELETE_ALL_CONTACTS_STATE";
    
    // The acccount to delete contacts for.
    private Account mAccount;
    
    // The client to access and change contact data.
    private ContentProviderClient mContentProviderClient;
    
    // Used to authenticate requests to the contacts service.
    private AuthenticationMethod mAuthMethod;
    
    /**
     * The framework creates services through the public no-argument constructor. It names the
     * worker thread after this class.
     */
    public BackupOffHandler() {
        this(BackupOffHandler.class.getName());
    }
    
    public BackupOffHandler(String name) {
        super(name);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before onHandleIntent records any metric, because the metrics helpers need
        // a factory. Repeated service creation keeps the first factory.
        AmazonMetricsUtil.init(this);
        mAccount = AccountsUtils.getActiveAccount(getBaseContext());
        String directedId = AccountsUtils.getActiveDirectedId(getBaseContext());
        mAuthMethod = new AuthenticationMethodFactory(getBaseContext(), directedId)
                .newAuthenticationMethod(AuthenticationType.ADPAuthenticator);

        // One client is acquired per service instance and shared by every intent this instance
        // handles.
        mContentProviderClient = getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
    }

    @Override
    public void onDestroy() {
        // Released with the instance that acquired it.
        mContentProviderClient.release();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // The "receiver" extra is optional. Without it the delete still runs and no result is
        // sent.
        ResultReceiver resultReceiver = intent.getParcelableExtra("receiver");
        // Starts as FAILURE so that only a deleteAllContacts call that returns normally turns it
        // into SUCCESS.
        int resultCode = FAILURE;
        
        // Deletes all contents from the server.
        DpConServiceClient serviceClient;
        try {
            Log.d(TAG, "Attempting to delete contacts from the cloud");
            serviceClient = new DpConServiceClient(this);
            serviceClient.deleteAllContacts(mAccount, mContentProviderClient, false,
                    mAuthMethod);
            resultCode = SUCCESS;
        } catch (SyncFailedException e) {
            Log.e(TAG, "DELETE ALL FAILED", e);
            AmazonMetricsUtil.recordException(TAG, e);
            AmazonMetricsUtil.recordDeleteAllFailure(TAG);
        }
        
        // Notify the caller about result of deleteAll
        if (resultReceiver != null) {
            // The caller learns the outcome only from the result code, because the bundle is
            // always empty.
            resultReceiver.send(resultCode, new Bundle());
        }
    }
    
    /**
     * Updates the Contacts Sync Adapter and UI to show that a user is a local contact.
     */
    public void updateLocalContactState() throws SyncFailedException {
        UpdateLocalContactStateCommand command = new UpdateLocalContactStateCommand(mAccount);
        // This is a System.nanoTime() reading, as recordUpdateLocalContactStateTime expects.
        long startTime = System.nanoTime();
        boolean success = false;
        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, command.generate());
            success = true;
            AmazonMetricsUtil.recordUpdateLocalContactStateTime(TAG, startTime);
        } catch (OperationApplicationException e) {
            // Both checked failures are counted under the exception's class name, then rethrown
            // wrapped in SyncFailedException.
            AmazonMetricsUtil.recordException(TAG, e);
            Log.w(TAG, "Error trying to update local contacts " + e.getMessage());
            throw new SyncFailedException(e);
        } catch (RemoteException e) {
            AmazonMetricsUtil.recordException(TAG, e);
            Log.w(TAG, "Error trying to update local contacts" + e.getMessage());
            throw new SyncFailedException(e);
        }
        if (!success) {
            AmazonMetricsUtil.recordUpdateLocalContactStateFailure(TAG);
        }
    }

    /**
     * Returns the pending delete-all contacts state stored in the app's preferences, or null when
     * none is pending.
     */
    public static String getPendingDeleteAllContactsStatePreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PENDING_DELETE_ALL_CONTACTS_STATE_KEY, null);
    }
}
