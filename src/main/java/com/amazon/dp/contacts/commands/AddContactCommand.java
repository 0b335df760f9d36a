package com.amazon.dp.contacts.commands;

import android.content.ContentProviderOperation;
import android.os.RemoteException;
import android.provider.ContactsContract.RawContacts;

import com.amazon.dp.contacts.facets.ContactFacet;

import java.util.ArrayList;

/**
 * AddContactCommand.java -- Class holding attributes and members
 */
public class AddContactCommand
    extends SingleContactCommand
{


    /**
     * Attribute for constructor
     * @param contact -- Facet for individual contact.
     */
    public AddContactCommand(ContactFacet contact)
    {
        super(contact);
    }

    /**
     * Adds the contacts operation.
     * @return ArrayList representing operation for adding contact
     * @throws RemoteException RemoteException
     */
    @Override
    public ArrayList<ContentProviderOperation> generate() throws RemoteException
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // This raw contact insert must stay at index 0. Data rows built without a raw contact id
        // take their RAW_CONTACT_ID from the result at index 0 of the applied batch. SYNC1 holds
        // the facet id, which DeleteAllContactsExceptCommand compares with the ids to keep.
        ops.add(ContentProviderOperation
                .newInsert(mSyncAdapterRawContentUri)
                .withValue(RawContacts.ACCOUNT_TYPE, mContactFacet.getAccountType())
                .withValue(RawContacts.ACCOUNT_NAME, mContactFacet.getAccountName())
                .withValue(RawContacts.SYNC1, mContactFacet.getId())
                            .withValue(RawContacts.CUSTOM_RINGTONE, mContactFacet.getCustomRingtone())
                            .withValue(RawContacts.SYNC2,mContactFacet.getVersion())
                .build());

        // Data rows are appended after the raw contact insert, so the back reference to index 0
        // points at it.
        ops.addAll(new AddContactDataCommand(mContactFacet).generate());

        return ops;
    }
}
