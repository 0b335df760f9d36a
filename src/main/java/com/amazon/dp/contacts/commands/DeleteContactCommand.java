/*
 * Builds two deletes for one contact. The first removes all Data rows whose raw_contact_id equals
 * the facet's raw contact id; the second removes the RawContacts row with that _id. The removeRow
 * flag picks the URIs: when true, both deletes go through the sync-adapter forms built in the
 * constructor, so the rows are removed outright; when false, the plain URIs are used, and on those
 * the provider only marks the raw contact deleted so the deletion can be synced.
 */
package com.amazon.dp.contacts.commands;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.amazon.dp.contacts.facets.ContactFacet;

import java.util.ArrayList;

/**
 * DeleteContactCommand.java - Class holding attributes and members
 */
public class DeleteContactCommand
    extends SingleContactCommand
{


    private final boolean mRemoveRow;

    final Uri mDataContentUri;
    final Uri mRawContentUri;
    /**
     * Attribute for constructor
     * @param contact - Facet for individual contact.
     */
    public DeleteContactCommand(ContactFacet contact, boolean removeRow)
    {
        super(contact);
        mDataContentUri = Data.CONTENT_URI
                .buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                                      "true").build();
        mRawContentUri = RawContacts.CONTENT_URI
                .buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                                      "true").build();
        mRemoveRow = removeRow;
    }

    /**
     * Defaults to the plain URIs, so the raw contact is only marked deleted.
     */
    public DeleteContactCommand(ContactFacet contact)
    {
        this(contact, false);
    }

    @Override
    public ArrayList<ContentProviderOperation> generate()
            throws RemoteException
    {
        final ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();
        // The plain URIs are the default; they are replaced by the sync-adapter URIs only when
        // removeRow was true.
        Uri USED_DATA_CONTENT_URI = Data.CONTENT_URI;
        Uri USED_RAW_CONTENT_URI = RawContacts.CONTENT_URI;
        if ( mRemoveRow ) {
            USED_DATA_CONTENT_URI = mDataContentUri;
            USED_RAW_CONTENT_URI = mRawContentUri;
        }
        // Data rows are deleted before their raw contact in the same batch; both selections bind
        // the same raw contact id string.
        ops.add(ContentProviderOperation
                .newDelete(USED_DATA_CONTENT_URI)
                .withSelection("raw_contact_id= ?",
                        new String[]
                        { this.mContactFacet.getRawContactId() })
                .build());

        ops.add(ContentProviderOperation
                .newDelete(USED_RAW_CONTENT_URI)
                .withSelection("_id = ?",
                        new String[]
                        { this.mContactFacet.getRawContactId() })
                .build());

        return ops;
    }

}
