package com.amazon.dp.contacts.commands;

import android.content.ContentProviderOperation;
import android.os.RemoteException;
import android.provider.ContactsContract.RawContacts;

import com.amazon.dp.contacts.facets.ContactFacet;

import java.util.ArrayList;

/**
 * Command class that marks the contact as clean.
 *
 */
public class MarkContactCleanCommand extends SingleContactCommand {

    /**
     * Instantiates a new instance of <code>MarkContactCleanCommand</code> for a given contact facet.
     * @param contactFacet the facet to update to clean state.
     */
    public MarkContactCleanCommand(ContactFacet contactFacet) {
        super(contactFacet);
    }

    @Override
    public ArrayList<ContentProviderOperation> generate() throws RemoteException {
        // mark as clean
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Clears DIRTY for this raw contact only. Because this goes through the sync-adapter URI,
        // the update itself does not set DIRTY again. A null id becomes "null" and matches no row.
        ops.add(ContentProviderOperation.newUpdate(mSyncAdapterRawContentUri)
                .withSelection(RawContacts._ID + "=?",
                        new String[] {
                            String.valueOf(mContactFacet.getRawContactId())
                        })
                .withValue(RawContacts.DIRTY, 0)
                .build());

        return ops;
    }

}
