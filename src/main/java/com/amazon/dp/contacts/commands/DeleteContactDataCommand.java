/*
 * Builds a batch of delete operations that remove Android contact data rows for one raw contact,
 * with one delete per piece of data present in the contact facet. generateDataDelete walks the
 * facet's phone, name, nickname, email, website, note, organization, address, birthday,
 * anniversary, IM and photo data in that order. Each kind adds an operation only when the facet
 * holds a value for it. Each delete is scoped by raw contact id and MIME type, and most also match
 * the stored field values, so rows with other values survive. generateDelete turns parallel column
 * and value arrays into a parameterised selection on the sync-adapter Data URI.
 */
package com.amazon.dp.contacts.commands;

import android.content.ContentProviderOperation;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.amazon.dp.contacts.facets.ContactFacet;
import com.amazon.dp.contacts.facets.ContactFacet.EmailAddressRecord;
import com.amazon.dp.contacts.facets.ContactFacet.IMRecord;
import com.amazon.dp.contacts.facets.ContactFacet.NameRecord;
import com.amazon.dp.contacts.facets.ContactFacet.OrganizationRecord;
import com.amazon.dp.contacts.facets.ContactFacet.PhoneNumberRecord;
import com.amazon.dp.contacts.facets.ContactFacet.PhysicalAddressRecord;
import com.amazon.dp.contacts.facets.ContactFacet.WebsiteRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * This command is responsible for deleting Contact data row(s).
 *
 */
public class DeleteContactDataCommand extends SingleContactCommand {
    /**
     * Selection fragments are appended straight after column names, so their surrounding spaces
     * keep column, operator and keyword tokens apart.
     */
    private static final String EQUALS = " = ? ";
    private static final String AND = " AND ";
    private static final String IS_NULL = " IS NULL ";

    /**
     * Creates a new instance of <code>DeleteContactDataCommand</code> given a <code>contactFacet</code>
     * to delete the contact rows related to.
     * @param contactFacet The contact to delete rows related to.
     */
    public DeleteContactDataCommand(ContactFacet contactFacet) {
        // The superclass rejects a null facet with IllegalArgumentException, so mContactFacet is
        // never null in this class.
        super(contactFacet);
    }

    @Override
    public ArrayList<ContentProviderOperation> generate() throws RemoteException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Uses the facet's own raw contact id; callers that need a different id can call
        // generateDataDelete directly.
        ops.addAll(generateDataDelete(mContactFacet.getRawContactId()));
        return ops;
    }

    /**
     * Create the operations that will delete all the Android contact
     * data records for this Contact.
     *
     * @return an ArrayList of ContentProviderOperations
     */
    public ArrayList<ContentProviderOperation> generateDataDelete(String rawContactId) throws RemoteException {
        // Empty facet lists and absent values add nothing, so a facet without data yields an empty
        // list and no deletes run.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (PhoneNumberRecord phoneRecord : mContactFacet.getPhoneNumbers()) {
            // A phone row is deleted only if type, number and label all match; the storage type is
            // turned into a string because selection arguments are strings. A null or empty label
            // becomes an IS NULL test rather than a bound argument.
            ops.add(generateDelete(new String[] {
                            Data.RAW_CONTACT_ID,
                            Data.MIMETYPE,
                            Phone.TYPE,
                            Phone.NUMBER,
                            Phone.LABEL
                    },
                    new String[] {
                            rawContactId,
                            Phone.CONTENT_ITEM_TYPE,
                            Integer.toString(phoneRecord.getStorageType()),
                            phoneRecord.getPhoneNumber(),
                            phoneRecord.getLabel()
                    }).build());
        }

        NameRecord nameRecord = mContactFacet.getNameRecord();
        // TODO add other fields
        if (!nameRecord.allEntriesAreNull()) {
            // Only raw contact id and MIME type are matched, so every structured-name row of the
            // contact goes, whatever its values. This happens whenever any name entry is non-null.
            ops.add(generateDelete(new String[] {
                            Data.RAW_CONTACT_ID,
                            Data.MIMETYPE
                    },
                    new String[] {
                            rawContactId,
                            StructuredName.CONTENT_ITEM_TYPE
                    }).build());
        }

        String nickName = mContactFacet.getNickname();
        if (nickName != null) {
            // Any non-null nickname, even an empty one, removes all nickname rows for the raw
            // contact.
            ops.add(generateDelete(new String[] {
                            Data.RAW_CONTACT_ID,
                            Data.MIMETYPE
                    },
                    new String[] {
                            rawContactId,
                            Nickname.CONTENT_ITEM_TYPE
                    }).build());
        }

        for (EmailAddressRecord emailRecord : mContactFacet.getEmails()) {
            // Email rows match on type, address and label, using the same IS NULL rule for empty
            // label or address.
            ops.add(generateDelete(new String[] {
                            Data.RAW_CONTACT_ID,
                            Data.MIMETYPE,
                            Email.TYPE,
                            Email.DATA,
                            Email.LABEL
                    },
                    new String[] {
                            rawContactId,
                            Email.CONTENT_ITEM_TYPE,
                            Integer.toString(emailRecord.getStorageType()),
                            emailRecord.getEmailAddress(),
                            emailRecord.getLabel()
                    }).build());
        }

        for (WebsiteRecord websiteRecord : mContactFacet.getWebsites()) {
            // Websites have no label constraint, so rows with the same type and URL are removed
            // whatever their label.
            ops.add(generateDelete(new String[] {
                            Data.RAW_CONTACT_ID,
                            Data.MIMETYPE,
                            Website.TYPE,
                            Website.URL
                    },
                    new String[] {
                            rawContactId,
                            Website.CONTENT_ITEM_TYPE,
                            Integer.toString(websiteRecord.getStorageType()),
                            websiteRecord.getURL()
                    }).build());

        }

        String note = mContactFacet.getNote();
        // Unlike the nickname check, an empty note counts as absent here and leaves note rows in
        // place.
        if (!TextUtils.isEmpty(note)) {
            ops.add(generateDelete(new String[] {
                            Data.RAW_CONTACT_ID,
                            Data.MIMETYPE
                    },
                    new String[] {
                            rawContactId,
                            Note.CONTENT_ITEM_TYPE
                    }).build());
        }

        //TODO add other fields
        OrganizationRecord orgRecord = mContactFacet.getOrganization();
        if (orgRecord != null) {
            // Company and title are both constrained; if either is empty the row must have that
            // column null to match.
            ops.add(generateDelete(new String[] {
                    Data.RAW_CONTACT_ID,
                    Data.MIMETYPE,
                    Organization.COMPANY,
                    Organization.TITLE
                    },
                    new String[] {
                        rawContactId,
                        Organization.CONTENT_ITEM_TYPE,
                        orgRecord.getCompany(),
                        orgRecord.getTitle()
                    }).build());
        }

        for (PhysicalAddressRecord address : mContactFacet.getPhysicalAddresses()) {
            // The facet's state and zip are matched against the region and postcode columns,
            // alongside type, formatted address, street and city. Any empty part must be null in
            // the stored row.
            ops.add(generateDelete(
                    new String[] {
                                    Data.RAW_CONTACT_ID,
                                    Data.MIMETYPE,
                                    StructuredPostal.TYPE,
                                    StructuredPostal.FORMATTED_ADDRESS,
                                    StructuredPostal.STREET,
                                    StructuredPostal.CITY,
                                    StructuredPostal.REGION,
                                    StructuredPostal.POSTCODE
                    },
                    new String[] {
                            rawContactId,
                            StructuredPostal.CONTENT_ITEM_TYPE,
                            Integer.toString(address.getStorageType()),
                            address.getFormattedAddress(),
                            address.getStreet(),
                            address.getCity(),
                            address.getState(),
                            address.getZip()
                    }).build());
        }

        String dob = mContactFacet.getDateOfBirth();
        if (dob != null) {
            // The event type is fixed to birthday, so an anniversary stored with the same date is
            // not matched by this delete.
            ops.add(generateDelete(new String[]
                        {
                        Data.RAW_CONTACT_ID,
                        Data.MIMETYPE,
                        Event.TYPE,
                        Event.START_DATE
                        },
                        new String[]
                        {
                        rawContactId,
                        Event.CONTENT_ITEM_TYPE,
                        Integer.toString(Event.TYPE_BIRTHDAY),
                        dob
                        }).build());
        }

        String anniversary = mContactFacet.getAnniversary();
        if (anniversary != null) {
            // Mirrors the birthday delete with the anniversary type, so the two events are removed
            // independently.
            ops.add(generateDelete(new String[]
                    {
                    Data.RAW_CONTACT_ID,
                    Data.MIMETYPE,
                    Event.TYPE,
                    Event.START_DATE
                    },
                    new String[]
                    {
                    rawContactId,
                    Event.CONTENT_ITEM_TYPE,
                    Integer.toString(Event.TYPE_ANNIVERSARY),
                    anniversary
                    }).build());
        }

        for (IMRecord record : mContactFacet.getIMList()) {
            // IM rows match type, handle, protocol and custom protocol; a record with no custom
            // protocol matches only rows whose custom protocol column is null.
            ops.add(generateDelete(new String[]
                        {
                         Data.RAW_CONTACT_ID,
                         Data.MIMETYPE,
                         Im.TYPE,
                         Im.DATA,
                         Im.PROTOCOL,
                         Im.CUSTOM_PROTOCOL
                        },
                        new String[]
                        {
                         rawContactId,
                         Im.CONTENT_ITEM_TYPE,
                         Integer.toString(record.getStorageType()),
                         record.getData(),
                         record.getStorageProtocol(),
                         record.getCustomProtocol()
                        }).build());
        }


        // Either a picture URL or a photo record triggers removal of every photo row for the raw
        // contact, since no photo values are matched.
        if (mContactFacet.getPictureURL() != null || mContactFacet.getPhotoRecord() != null ) {
            ops.add(generateDelete(new String[]
                        {
                         Data.RAW_CONTACT_ID,
                         Data.MIMETYPE,
                        },
                        new String[]
                        {
                         rawContactId,
                         Photo.CONTENT_ITEM_TYPE
                        }).build());
        }

        return ops;
    }

    /**
     * Build a contentprovider type entry to delete a the Android Contact that maps to this DP contact
     * @param columns Each string in this array represents a column to contrain when deleting.  So, in
     * 				the simple case in which you'd just like to delete all the rows with a particular
     * 				RawContact ID, you'd pass in an array with a single element: the Data.RAW_CONTACT_ID
     * @param parameters The values to constrain the column(s) on.  So, in
     * 				the simple case in which you'd just like to delete all the rows with a particular
     * 				RawContact ID, you'd pass in an array with a single element: the contact's raw contact id
     * @return ContentProviderOperation.Builder that can be built for a call to applyBatch
     */
    private ContentProviderOperation.Builder generateDelete(String columns[], String parameters[]) {

        // Only checked when assertions are enabled; otherwise a shorter parameters array throws
        // ArrayIndexOutOfBoundsException in the loop, and extra parameters are ignored.
        assert (columns.length == parameters.length);

        // The selection is grown column by column, and only non-empty values gather a placeholder
        // argument.
        String selection = "";
        // this list is the parameters to interpolate into the selection statement
        List<String> resultingParams = new ArrayList<String>();
        // For example, columns raw contact id, MIME type and label with values "42", a phone MIME
        // type and null give "raw contact id = ? AND MIME type = ? AND label IS NULL", with two
        // arguments. The number of ? marks always equals the number of collected arguments.
        for (int i = 0; i < columns.length; i++) {
            // AND is placed before every clause except the first, so the selection never begins or
            // ends with a dangling AND.
            if (i != 0) {
                selection = selection + AND;
            }

            selection = selection + columns[i];
            // Empty counts as null, as AddContactDataCommand writes an empty part as null.
            if (TextUtils.isEmpty(parameters[i])) {
                // IS NULL adds no argument, which keeps the placeholders and resultingParams
                // aligned in order.
                selection = selection + IS_NULL;
            } else {
                selection = selection + EQUALS;
                // Arguments are collected in column order, matching the left-to-right order of the
                // ? marks.
                resultingParams.add(parameters[i]);
            }
        }

        // make a String[] to that "represents the values to interpolate into the String"
        final String resultingParamsArray[] = new String[resultingParams.size()];
        // The array is sized from the list, so toArray fills it in place with the same order.
        resultingParams.toArray(resultingParamsArray);

        // The builder is returned unbuilt so each caller calls build(); deletes go through the
        // sync-adapter Data URI held by the superclass.
        return ContentProviderOperation.newDelete(mSyncAdapterDataContentUri)
                .withSelection(selection, resultingParamsArray);
    }
}
