package com.amazon.dp.contacts.data;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is a wrapper for {@link ContentProviderClient}.
 * It adds some Contacts-specific functionality to it.
 */
public class ContentProviderClientWrapper
{
    private static final String TAG = ContentProviderClientWrapper.class.toString();
    /**
     * Matches photo rows of one raw contact that still have SYNC1 set. updateContactWithPhoto
     * clears SYNC1, so a row drops out of this selection once its photo bytes are stored.
     */
    private static final String PHOTO_URL_SELECTION = Data.RAW_CONTACT_ID + " = ?" + " and "
            + Data.MIMETYPE + " = " + "'" + Photo.CONTENT_ITEM_TYPE + "'" + " and "
            + Data.SYNC1 + " is not null";
    /**
     * Unlike PHOTO_URL_SELECTION this ignores SYNC1, so an update touches every photo row of the
     * raw contact.
     */
    private static final String UPDATE_PHOTO_SELECTION = Data.RAW_CONTACT_ID + " = ?" + " and "
            + Data.MIMETYPE + " = " + "'" + Photo.CONTENT_ITEM_TYPE + "'";
    private static final String RAW_CONTACT_SELECTION = RawContacts.SYNC1 + " = ?";
    /**
     * Takes two positional arguments in the order account name, then account type. Rows with a
     * null account type match whatever the name is.
     */
    private static final String ACCOUNT_RAW_CONTACT_SELECTION = "((" + RawContacts.ACCOUNT_NAME + " = ?" +
            " and " + RawContacts.ACCOUNT_TYPE + " = ?) or (" + RawContacts.ACCOUNT_TYPE + " is NULL))";
    /**
     * The derived selections only append a DELETED filter, so they keep the same two arguments in
     * the same order.
     */
    private static final String ACCOUNT_RAW_CONTACT_SELECTION_NOT_MARKED_FOR_DELETION =
            ACCOUNT_RAW_CONTACT_SELECTION +
            " and " + RawContacts.DELETED + " = 0";
    private static final String ACCOUNT_RAW_CONTACT_SELECTION_MARKED_FOR_DELETION =
            ACCOUNT_RAW_CONTACT_SELECTION +
            " and " + RawContacts.DELETED + " = 1";

    private final ContentProviderClient mClient;

    /**
     * Enum whether to query all raw contacts, only deleted raw contacts
     * or only non-deleted raw contacts for an account.
     */
    public enum QueryType {
        ALL,
        DELETED,
        NOT_DELETED
    };


    /**
     * Constructor.
     * @param client {@link ContentProviderClient} to be wrapped.
     */
    public ContentProviderClientWrapper(final ContentProviderClient client)
    {
        mClient = client;
    }

    /**
     * Gets the id of the raw contact whose sync1 field matches the given sync id.
     * @param syncId sync id to be matched.
     * @throws RemoteException If this method throws an exception.
     */
    public String getRawContactId(final String syncId) throws RemoteException
    {
        final String[] projection =
        {
            BaseColumns._ID
        };
        final String[] selectionArgs =
        {
            syncId
        };
        final String sortOrder = null;

        Cursor cursor = null;
        try
        {
            cursor = mClient.query(
                    RawContacts.CONTENT_URI,
                    projection,
                    RAW_CONTACT_SELECTION,
                    selectionArgs,
                    sortOrder);

            // there should be one match at most
            if (!cursor.moveToFirst())
            {
                // Null means no raw contact carries this sync id.
                return null;
            }

            // Column 0 is _ID. With no sort order, if several rows share the sync id, which one
            // comes first is not defined.
            return cursor.getString(0);
        }
        finally
        {
            // Cursor stays null if the query threw, so there is nothing to close.
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Gets authenticated raw contacts for an account, that are not deleted.
     * This method will include both raw contacts that are associated with this account and
     * raw contacts that have null AccountType.
     * @param account The {@link Account account}
     * @throws RemoteException If this method throws an exception.
     */
    public List<String> getAccountRawContacts(final Account account) throws RemoteException
    {
        return getAccountRawContacts(account, QueryType.NOT_DELETED);
    }

    /**
     * Gets authenticated raw contacts for an account.
     * This method will include both raw contacts that are associated with this account and
     * raw contacts that have null AccountType.
     * @param account the {@link Account account} for which to issue the query
     * @param queryType the {@link QueryType} to be used
     * @return List {@link List} of raw contact Ids for the given account which match the given query type
     * @throws RemoteException If this method throws an exception.
     */
    public List<String> getAccountRawContacts(final Account account, final QueryType queryType)
            throws RemoteException
    {
        // The account is dereferenced here and in selectionArgs, so it must not be null.
        Log.d(TAG, "getAccountRawContacts for account name = " + account.name + ", type = " + account
                .type);
        final String[] projection =
        {
                BaseColumns._ID,
                RawContacts.ACCOUNT_TYPE
        };
        final String[] selectionArgs =
        {
                account.name, account.type
        };

        final String sortOrder = null;
        // An empty list, never null, is returned when nothing matches.
        final List<String> rawContacts = new LinkedList<String>();

        Cursor cursor = null;
        final String selection;
        switch (queryType) {
            case DELETED:
                selection = ACCOUNT_RAW_CONTACT_SELECTION_MARKED_FOR_DELETION;
                break;
            case NOT_DELETED:
                selection = ACCOUNT_RAW_CONTACT_SELECTION_NOT_MARKED_FOR_DELETION;
                break;
            // Covers ALL, which applies no DELETED filter.
            default:
                selection = ACCOUNT_RAW_CONTACT_SELECTION;
        }

        try
        {
            cursor = mClient.query(
                    RawContacts.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);

            while (cursor.moveToNext()) {
                // Only _ID is collected. ACCOUNT_TYPE is fetched just for the log line below.
                rawContacts.add(cursor.getString(0));
                Log.d(TAG, "getAccountRawContacts found contact id = " + cursor.getString(0) + 
                        ", account type = " + cursor.getString(1));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return rawContacts;
    }

    /**
     * Gets the url of the photo associated with the given raw contact Id.
     * @param contactId raw contact Id to be matched.
     * @throws RemoteException If this method throws an exception.
     */
    public String getPhotoUrlForDownload(final String contactId) throws RemoteException
    {
        final String[] projection =
        {
            Data.SYNC1
        };
        final String[] selectionArgs =
        {
            contactId
        };
        final String sortOrder = null;

        Cursor cursor = null;
        try
        {
            cursor = mClient.query(
                    Data.CONTENT_URI,
                    projection,
                    PHOTO_URL_SELECTION,
                    selectionArgs,
                    sortOrder);

            // Null when the raw contact has no photo row with a pending SYNC1 value. Only the
            // first matching row is used.
            if (!cursor.moveToFirst())
            {
                return null;
            }

            return cursor.getString(0);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Updates the photo for a given raw contact Id.
     * @param contactId the raw contact Id
     * @param photoData the photo data.
     * @throws RemoteException if an exception occurs.
     */
    public void updateContactWithPhoto(final String contactId, final byte[] photoData) throws RemoteException
    {
        final String[] selectionArgs =
        {
            contactId
        };

        final ContentValues values  = new ContentValues();
        values.put(Photo.PHOTO, photoData);
        // Clearing SYNC1 marks the photo as fetched, so getPhotoUrlForDownload stops returning it.
        values.putNull(Data.SYNC1);

        mClient.update(
                Data.CONTENT_URI,
                values,
                UPDATE_PHOTO_SELECTION,
                selectionArgs);
    }

    /**
     * Releases the internal ContentProviderClient.
     */
    public void release()
    {
        // The wrapped client, including the one handed out by getContentProviderClient, must not
        // be used after this call.
        mClient.release();
    }

    /**
     * Gets the internal content provider.
     * @return The {@link ContentProviderClient} wrapped by this class.
     */
    public ContentProviderClient getContentProviderClient()
    {
        return mClient;
    }
}
