package com.amazon.dp.contacts.commands;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * <code>DeleteAllContactsExceptCommand</code> takes in a {@link List} of contact IDs which are the
 * remote IDs of the contacts that we want to *keep* on the device. All other contacts are deleted
 * from the Content Provider.
 *
 */
public class DeleteAllContactsExceptCommand implements ContactCommand {

    private static final String TAG = DeleteAllContactsExceptCommand.class.toString();

    /**
     * Maximum number of bind variables used in a single SQL statement.
     */
    private static final int MAXIMUM_SQL_VARIABLES = 900;

    protected final Uri mSyncAdapterRawContentUri;
    private final Account mAccount;
    private final List<String> mIdsToKeep;
    private final Context mContext;

    /**
     * Takes in a {@link List} of the contact IDs of the contacts that we want to *keep* on the
     * device. All other contacts are deleted from the Content Provider.
     *
     * @param context Application context
     * @param account The account whose contacts we are reacting to.
     * @param idsToKeep Remote IDs of the contacts that we want to keep.
     */
    public DeleteAllContactsExceptCommand(Context context, Account account, List<String> idsToKeep) {
        this.mContext = context;
        mSyncAdapterRawContentUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        mAccount = account;
        mIdsToKeep = idsToKeep;
    }

    @Override
    public ArrayList<ContentProviderOperation> generate() throws RemoteException {

        Log.d(TAG, "delete all contacts except");
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // This starts from every remote id of the account stored in sync1, then drops the ones to
        // keep. The HashSet makes each contains check in removeAll constant-time, and every
        // duplicate of a kept id is removed.
        List<String> idsToDelete = getAllIdsToBeDeleted();
        idsToDelete.removeAll(new HashSet<String>(mIdsToKeep));
        final int arrayMaxSize = idsToDelete.size();
        int start = 0;

        // An empty difference adds no operation. Ids are deleted in chunks to keep each
        // statement's bind variable count bounded.
        while (start < idsToDelete.size()) {
            // Each chunk binds up to 900 ids plus the account name and type, 902 in all. For
            // example, 2000 ids give the chunks [0,900), [900,1800) and [1800,2000).
            int end = start + MAXIMUM_SQL_VARIABLES;
            /**
             * We need to ensure that we never request an index that's larger than the size of the
             * array.
             */
            if (end > arrayMaxSize) {
                end = arrayMaxSize;
            }
            // Arguments must match the placeholders in order: account name, account type, then the
            // chunk's ids.
            final ContentProviderOperation op =
                    ContentProviderOperation
                            .newDelete(mSyncAdapterRawContentUri)
                            .withSelection(
                                    "account_name  = ? AND account_type = ? AND sync1 IN ("
                                            + generateBindVariableClause(idsToDelete, start, end)
                                            + ")", generateParamArray(idsToDelete, start, end))
                                            .build();
            ops.add(op);

            start += MAXIMUM_SQL_VARIABLES;
        }

        return ops;
    }

    /**
     * Generates a {@link List} of the remote IDs of the contacts that are to be deleted.
     *
     * @return List<String> List of the remote IDs of the contacts that are to be deleted.
     */
    private List<String> getAllIdsToBeDeleted() {
        // If the query throws, the ids read before the failure are returned, and only those can be
        // deleted. A null cursor yields an empty list.
        Cursor contactCursor = null;
        final String selectClause = "account_name=? AND account_type=? AND sync1 is NOT NULL";
        final String[] selectionArgs = new String[] {mAccount.name, mAccount.type};
        final List<String> currentContactIds = new ArrayList<String>();
        try {
            /**
             * Query the RawContacts table; only the remote ID column (sync1) is needed.
             */
            contactCursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] {ContactsContract.RawContacts.SYNC1}, selectClause, selectionArgs,
                    null);
            if (contactCursor != null) {
                while (contactCursor.moveToNext()) {
                    // Column 0 is SYNC1, the only column projected.
                    currentContactIds.add(contactCursor.getString(0));
                }
            }
        } catch (final Exception e) {
            Log.w(TAG, "Could not get current ids to be deleted.");
            return currentContactIds;
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }

        return currentContactIds;
    }

    /**
     * Returns a String containing the first end - start number of "?" characters separated by ","s.
     * This is used in the selection clause to facilitate bind variables.
     *
     * @param arr List of values which are to be selected for.
     * @param start Start index for the bind variable string.
     * @param end end index for the bind variable string.
     * @return String containing the first end - start number of "?" characters separated by ","s
     */
    private String generateBindVariableClause(List<String> arr, int start, int end) {
        // The placeholder count is min(end, size) minus start. For example, start 900 and end 1800
        // give 900 "?" joined by commas.
        if (start < 0) {
            throw new IllegalArgumentException(
                    "Can not generate bind clause for invalid array indices.");
        }
        int endIndex = end;
        if (endIndex > arr.size()) {
            endIndex = arr.size();
        }
        final StringBuilder sb = new StringBuilder();
        final int count = endIndex - start;
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                sb.append("?");
            } else {
                sb.append(",?");
            }
        }

        return sb.toString();
    }

    /**
     * Generates a String array used to populate the selection args in order to facilicate bind
     * variables.
     *
     * @param arr Array of values which correspond to the foreign values that are to be selected for.
     * @param start Start index for the array.
     * @param end end index for the array.
     *
     * @return String[] array used to populate the selection args in order to facilicate bind
     * variables.
     */
    private String[] generateParamArray(List<String> arr, int start, int end) {

        if (start < 0) {
            throw new IllegalArgumentException(
                    "Can not generate bind clause for invalid array indices.");
        }

        /**
         * The first two params are the account name and type, so only contacts of this account are
         * matched. The '+ 2' makes room for them.
         */
        final int endIndex = (end > arr.size()) ? arr.size() : end;
        // Two extra slots hold the account name and type. For example, start 1800 and end 2000 on
        // 2000 ids give 202 entries.
        final String[] params = new String [endIndex - start + 2];
        params[0] = mAccount.name;
        params[1] = mAccount.type;
        int i = 2;
        for (int j = start; j < endIndex; j++) {
            params[i] = arr.get(j);

            i++;
        }
        return params;
    }
}
