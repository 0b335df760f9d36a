package com.amazon.dp.contacts.commands;

import android.content.ContentProviderOperation;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;
import com.amazon.dp.contacts.facets.ContactFacet;
import com.amazon.dp.contacts.facets.ContactFacet.FieldType;
import com.amazon.dp.contacts.facets.DpContactFacet;
import com.amazon.dp.contacts.utils.AttributeUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

/**
 * Command object which is responsible for updating an existing contact record.
 * Due to the nature of how Android Contacts work (a ContactRecord is composed of many
 * data entries and you can't modify just one data entry) we must delete all data entries
 * related to this contact and add data entries according to the new state of the contact.
 *
 */
public class UpdateContactDataCommand extends SingleContactCommand {

    private final static String TAG = UpdateContactDataCommand.class.getSimpleName();
    private final static String DELTA_PARSE_FAIL_MESSAGE = "Unable to parse attributes from contact deltas";
    private final Map<String, String> mLocalContactAttributes;

    /**
     * Creates a new instance of <code>UpdateContactDataCommand</code>
     * @param serverContactFacet The new state of the contact.
     * @param localContactAttributes The old state of the contact.
     */
    public UpdateContactDataCommand(ContactFacet serverContactFacet, Map<String, String> localContactAttributes) {
        super(serverContactFacet);
        mLocalContactAttributes = localContactAttributes;
    }

    /**
     * Order matters. Deletes come before inserts because a delete selects rows by value and would
     * also remove an identical row if it ran after the insert. Marking clean runs last, after the
     * data rows are rewritten.
     */
    @Override
    public ArrayList<ContentProviderOperation> generate() throws RemoteException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        Map<String, String>[] diff;
        try {
            // JSONException is rethrown as RemoteException, the only checked type generate()
            // declares. The cause is not carried over.
            diff = AttributeUtils.attributeDifference(mContactFacet.getAttributes(), mLocalContactAttributes);
        } catch (JSONException e) {
            throw new RemoteException("Couldn't compute difference between facets");
        }

        final DpContactFacet facetToAdd;
        final DpContactFacet facetToDelete;

        try {
            // diff[0] holds attributes to add and diff[1] attributes to delete; both facets keep
            // the server contact id.
            facetToAdd = new DpContactFacet(mContactFacet.getId(), diff[0], false);
            // The delete facet needs the raw contact id, because DeleteContactDataCommand scopes
            // every selection with its facet's getRawContactId().
            diff[1].put(FieldType.RAW_CONTACT_ID.toString(), mContactFacet.getRawContactId());
            facetToDelete = new DpContactFacet(mContactFacet.getId(), diff[1], false);
        } catch (RetryableSyncFailedException e) {
            Log.w(TAG, DELTA_PARSE_FAIL_MESSAGE);
            throw new RemoteException(DELTA_PARSE_FAIL_MESSAGE);
        }

        ops.addAll(new DeleteContactDataCommand(facetToDelete).generate());
        ops.addAll(new AddContactDataCommand(facetToAdd).generate());
        ops.addAll(new MarkContactCleanCommand(mContactFacet).generate());

        return ops;
    }
}
