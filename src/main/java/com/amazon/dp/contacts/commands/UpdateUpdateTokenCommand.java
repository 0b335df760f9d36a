package com.amazon.dp.contacts.commands;

import android.content.ContentProviderOperation;
import android.os.RemoteException;
import android.provider.ContactsContract.SyncState;
import android.util.Log;

import com.amazon.dp.contacts.utils.StorageHelper.StoredToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Command object responsible for updating the updateToken
 *
 *
 */
public class UpdateUpdateTokenCommand implements ContactCommand {

    private final static String TAG = UpdateUpdateTokenCommand.class.getSimpleName();
    private final String mUpdateToken;
    private final String mContinuationToken;
    private final String mAccountName;
    private final String mAccountType;


    /**
     * Creates a new instance of <code>UpdateUpdateTokenCommand</code>
     * @param updateToken The update token
     * @param continuationToken The continuation token
     * @param acctName The name of the account whose token is being stored
     * @param acctType The type of the account whose token is being stored
     */
    public UpdateUpdateTokenCommand(String updateToken, String continuationToken, String acctName, String acctType) {
        mUpdateToken = updateToken;
        mContinuationToken = continuationToken;
        mAccountName = acctName;
        mAccountType = acctType;
    }

    /**
     * Always builds an insert rather than an update, with the data URI for SyncState and no
     * sync-adapter parameter.
     */
    @Override
    public ArrayList<ContentProviderOperation> generate() throws RemoteException {
        ArrayList<ContentProviderOperation> ops
                = new ArrayList<ContentProviderOperation>();

        try {
            // StoredToken takes the continuation token first and the update token second, the
            // reverse of this class's constructor. Swapping them stores the tokens under each
            // other's role.
            final StoredToken tokenStore = new StoredToken(
                    mContinuationToken,
                    mUpdateToken);
            ops.add(ContentProviderOperation.newInsert(SyncState.CONTENT_URI)
                    .withValue(SyncState.DATA, tokenStore.toStorableForm())
                    .withValue(SyncState.ACCOUNT_NAME, mAccountName)
                    .withValue(SyncState.ACCOUNT_TYPE, mAccountType)
                    .build());
        } catch (UnsupportedEncodingException e) {
            // The encoding failure is only logged. Callers see a plain RemoteException, the type
            // generate() declares.
            Log.w(TAG, e);
            throw new RemoteException("UnsupportedEncodingException");
        }
        return ops;
    }
}
