/*
 * Builds a single delete on the RawContacts table that removes every raw contact of the given
 * account, matched on both account name and type.
 */
package com.amazon.dp.contacts.commands;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;

public class DeleteAllContactsCommand implements ContactCommand {

    private static final String TAG = DeleteAllContactsCommand.class.toString();
    protected final Uri mSyncAdapterRawContentUri;
    private final Account mAccount;

    public DeleteAllContactsCommand(Account account) {
        // With caller_is_syncadapter=true, the provider removes the rows outright instead of only
        // marking them deleted for a later sync.
        mSyncAdapterRawContentUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        mAccount = account;

    }

    @Override
    public ArrayList<ContentProviderOperation> generate() throws RemoteException {

        Log.d(TAG, "delete all contacts");
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Both columns must match, so raw contacts of an account with the same name but a
        // different type are kept.
        ops.add(ContentProviderOperation.newDelete(mSyncAdapterRawContentUri)
                .withSelection("account_name  = ? AND account_type = ?",
                        new String[] { mAccount.name, mAccount.type }).build());

        return ops;
    }

}
