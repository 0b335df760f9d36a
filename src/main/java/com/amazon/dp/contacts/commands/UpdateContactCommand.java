package com.amazon.dp.contacts.commands;

import android.content.ContentProviderOperation;
import android.os.RemoteException;
import android.provider.ContactsContract.RawContacts;

import com.amazon.dp.contacts.facets.ContactFacet;

import java.util.ArrayList;

/**
 *  Command object class for updating a raw contact in the android contact database.
 *
 */
public class UpdateContactCommand extends SingleContactCommand {

    /**
     * Instantiates a new instance of <code>UpdateContactCommand</code> given a contact facet to update.
     * @param cf The facet that describes the contact that needs to be updated.
     */
    public UpdateContactCommand(ContactFacet cf) {
        super(cf);
    }

    @Override
    public ArrayList<ContentProviderOperation> generate() throws RemoteException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Records the server id in SYNC1 and the server version in SYNC2 on the raw contact row.
        // DIRTY is left as it is; MarkContactCleanCommand clears it separately.
        ops.add(ContentProviderOperation.newUpdate(mSyncAdapterRawContentUri)
                .withValue(RawContacts.SYNC1, mContactFacet.getId())
                .withValue(RawContacts.SYNC2, mContactFacet.getVersion())
                .withSelection(RawContacts._ID + "=?",
                        new String[] {
                            mContactFacet.getRawContactId()
                        })
                .build());

        return ops;
    }

}
