package com.amazon.dp.contacts.commands;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;

/**
 *  Command object class for updating all contacts in the
 *  Android contact database pertaining to the provided account.
 *  Specifically, it makes the contacts "dirty" and resets their sync ids.
 *
 */
public class UpdateLocalContactStateCommand implements ContactCommand {
    private final static String TAG = UpdateLocalContactStateCommand.class.getSimpleName();

    protected final Uri mSyncAdapterRawContentUri = RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .build();


    private final Account mAccount;

    /**
     * Creates a new instance of <code>UpdateLocalContactStateCommand</code> for the provided account.
     * @param account The account to update the contacts of.
     */
    public UpdateLocalContactStateCommand(Account account) {
        // Not null-checked; generate() reads the account's name and type.
        mAccount = account;

    }

    @Override
    public ArrayList<ContentProviderOperation> generate() throws RemoteException {
        Log.d(TAG, "Update Local Contact State");
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // A single update covers every raw contact of the account that is not flagged DELETED.
        // "-1" in SYNC1 and SYNC2 drops the stored server id and version. DIRTY=1 queues each
        // contact for upload. ACCOUNT_NAME and ACCOUNT_TYPE are written back with the same values
        // the selection requires.
        ops.add(ContentProviderOperation.newUpdate(mSyncAdapterRawContentUri)
                    .withValue(RawContacts.SYNC1, "-1")
                    .withValue(RawContacts.SYNC2, "-1")
                    .withValue(RawContacts.DIRTY, "1")
                    .withValue(RawContacts.ACCOUNT_NAME, mAccount.name)
                    .withValue(RawContacts.ACCOUNT_TYPE, mAccount.type)
                    .withSelection(RawContacts.ACCOUNT_NAME + " = ? AND " +
                                    RawContacts.ACCOUNT_TYPE + " = ? " +
                                    "AND " + RawContacts.DELETED + " = 0",
                            new String[] {
                                    mAccount.name,
                                    mAccount.type
                            })
                    .build());

        return ops;
    }

}
