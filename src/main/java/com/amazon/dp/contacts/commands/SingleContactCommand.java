package com.amazon.dp.contacts.commands;

import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.amazon.dp.contacts.facets.ContactFacet;

/**
 *  This is the base class for contact operations which operate
 *  on only one rawcontact.  This is important because these commands
 *  don't necessarily know about the dirty bit, extended fields, etc.
 *
 *  This base class provides some plumbing for those subclasses, like
 *  access to the ContactFacet being modified, and the content URI used
 *  by those subclasses (which is the syncadapter version)
 *
 *  This saves the subclasses from having to deal with marking fields
 *  not dirty, etc.
 *
 */
public abstract class SingleContactCommand implements ContactCommand {
    /**
     * Never null: the constructor rejects a null facet.
     */
    protected final ContactFacet mContactFacet;
    /**
     * CALLER_IS_SYNCADAPTER=true tells the contacts provider the write comes from the sync
     * adapter. The provider then does not mark the rows dirty, so subclasses need not clear the
     * flag after their own writes.
     */
    protected final Uri mSyncAdapterDataContentUri = Data.CONTENT_URI.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .build();
    protected final Uri mSyncAdapterRawContentUri = RawContacts.CONTENT_URI.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .build();


    /**
     * Instantiates a new instance of <code>SingleContactCommand</code> for a given contact facet.
     * @param contactFacet the facet to represent in the generated operation.
     */
    public SingleContactCommand(ContactFacet contactFacet) {
        // Fails at construction so that generate() in subclasses can dereference the facet without
        // checks.
        if (contactFacet == null) {
            throw new IllegalArgumentException("contactFacet is null");
        }

        mContactFacet = contactFacet;
    }

    /**
     * Get the facet that this command represents.
     * @return The facet to represent in the generated operation.
     */
    public ContactFacet getFacet() {
        return mContactFacet;
    }
}
