/*
 * Turns one contact facet into a batch of ContentProviderOperation inserts for the contacts Data
 * table: one row per phone, email, website, address and IM record, plus at most one row each for
 * name, nickname, note, organization, birthday, anniversary, picture URL and photo. generate()
 * passes the facet's raw contact id to generateDataInsert. generateDataInsert walks the record
 * kinds in a fixed order and builds every row through getNewInsertWithOptionalBackRef. That helper
 * decides how each row is tied to its raw contact: a non-empty numeric id is written directly,
 * while an empty id points back to the first operation of the batch, which AddContactCommand fills
 * with the RawContacts insert before appending these rows.
 */
package com.amazon.dp.contacts.commands;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.os.RemoteException;
import android.provider.ContactsContract;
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
import com.amazon.dp.contacts.facets.ContactFacet.PhotoRecord;
import com.amazon.dp.contacts.facets.ContactFacet.PhysicalAddressRecord;
import com.amazon.dp.contacts.facets.ContactFacet.WebsiteRecord;

import java.util.ArrayList;

import static com.google.common.base.Strings.emptyToNull;

/**
 * AddContactDataCommand.java --- Class holding attributes and members
 */
public class AddContactDataCommand
    extends SingleContactCommand
{

    /**
     * Extra value key that is set to true only on the photo row, together with
     * SKIP_COMPRESSION_KEY; it travels to the provider with the other column values and is read
     * nowhere else in this class.
     */
    static final String CREATE_SMALL_DISPLAY_PHOTO = "create_small_display_photo";
    /**
     * Extra value key that is also set to true only on the photo insert.
     */
    static final String SKIP_COMPRESSION_KEY = "skip_compression";

    /**
     * Attribute for constructor
     * @param contact --- Facet for individual contact.
     */
    public AddContactDataCommand(ContactFacet contact)
    {
        super(contact);
    }

    /**
     * Generates operation for inserting contact
     * @return ArrayList Representing operation for adding contact
     * @throws RemoteException RemoteException
     */
    @Override
    public ArrayList<ContentProviderOperation> generate() throws RemoteException
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // When the facet's raw contact id is empty, every row back-references operation 0, so this
        // list is only usable when appended after a RawContacts insert in the same batch, as
        // AddContactCommand does.
        ops.addAll(generateDataInsert(this.mContactFacet.getRawContactId()));

        return ops;
    }

    /**
     * Method for diff data type for inserting contact
     * @param rawContactId --- Unique id for contact.
     * @return ArrayList Representing operation for adding contact
     * @throws RemoteException RemoteException RemoteException
     */
    protected ArrayList<ContentProviderOperation> generateDataInsert(String rawContactId)
        throws RemoteException
    {
        // Rows are appended in a fixed order: phones, name, nickname, emails, websites, note,
        // organization, addresses, birthday, anniversary, picture URL, IMs, photo. A facet with no
        // records gives an empty list.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Builder builder;

        // Gather and add record for phone numbers
        for (PhoneNumberRecord phone : this.mContactFacet.getPhoneNumbers())
        {
           // Each phone number becomes its own row, and the builder is started afresh on each
           // pass, so a label from one number never carries over to the next.
           builder = getNewInsertWithOptionalBackRef(rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE, Phone
                        .CONTENT_ITEM_TYPE).withValue(Phone.TYPE, phone
                        .getStorageType()).withValue(Phone.NUMBER, phone
                        .getPhoneNumber());
            // TextUtils.isEmpty treats null and "" alike, so the LABEL column is left out unless
            // the record has a non-empty label.
            if (!TextUtils.isEmpty(phone.getLabel())) {
                builder = builder.withValue(Phone.LABEL, phone
                        .getLabel());
            }
           ops.add(builder.build());
        }

        // Gather and add record for name
        NameRecord name = this.mContactFacet.getNameRecord();
        // The name row is skipped when there is no record and when every entry in it is null;
        // otherwise all nine name columns are written, including any that are null.
        if (name != null && !name.allEntriesAreNull()) {
        ops.add(getNewInsertWithOptionalBackRef(rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE,
                        StructuredName.CONTENT_ITEM_TYPE).withValue(
                                StructuredName.FAMILY_NAME, name
                                        .getLastName()).withValue(
                                                StructuredName.GIVEN_NAME, name.getFirstName())
                .withValue(StructuredName.MIDDLE_NAME, name.getMiddleName()).withValue(
                        StructuredName.PREFIX, name.getPrefix())
                .withValue(StructuredName.SUFFIX, name.getSuffix())
                .withValue(StructuredName.PHONETIC_GIVEN_NAME, name.getPhoneticFirstName())
                .withValue(StructuredName.PHONETIC_MIDDLE_NAME,
                        name.getPhoneticMiddleName()).withValue(
                                StructuredName.PHONETIC_FAMILY_NAME,
                                name.getPhoneticLastName()).withValue(
                                        StructuredName.DISPLAY_NAME, name.getDisplayName()).build());
        }

        // Gather and add record for nickname
        String nick = this.mContactFacet.getNickname();
        // Only null skips the nickname row, so an empty string still produces one; the value
        // written is read again from the facet rather than taken from nick.
        if (nick != null){
        ops.add(getNewInsertWithOptionalBackRef(rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE,
                        Nickname.CONTENT_ITEM_TYPE).withValue(
                                Nickname.NAME,
                                this.mContactFacet.getNickname()).build());
        }

        // Gather and add record for email addresses
        for (EmailAddressRecord emailAddress : this.mContactFacet.getEmails())
        {
            builder = getNewInsertWithOptionalBackRef(rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE,
                        Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.TYPE, emailAddress.getStorageType())
                .withValue(Email.DATA, emailAddress.getEmailAddress());
            // As with phones, the email LABEL is only added when it is non-empty.
            if (!TextUtils.isEmpty(emailAddress.getLabel())){
                builder.withValue(Email.LABEL, emailAddress.getLabel()); }

            ops.add(builder.build());
        }

        // Gather and add record for websites
        for (WebsiteRecord website : this.mContactFacet.getWebsites())
        {
            // Website rows carry only type and URL; no label is written.
            ops.add(getNewInsertWithOptionalBackRef(
                                rawContactId)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    Website.CONTENT_ITEM_TYPE)
                            .withValue(Website.TYPE,website.getStorageType())
                            .withValue(Website.DATA, website.getURL())
                            .build());
        }

        // Gather and add note
        String note = this.mContactFacet.getNote();
        // Unlike the nickname, the note is skipped for both null and the empty string.
        if (note != null && !note.equals("")){
        ops.add(getNewInsertWithOptionalBackRef(rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE,
                        Note.CONTENT_ITEM_TYPE)
                        .withValue(Note.NOTE,note).build());
        }

        // Gather and add Organization record
        OrganizationRecord org = this.mContactFacet.getOrganization();
        // A non-null organization always adds a row, even if company and title are both null.
        // Empty parts of an organization, address or IM are written as null, which is what
        // DeleteContactDataCommand matches them with.
        if (org != null){
        Builder b =
            getNewInsertWithOptionalBackRef(rawContactId)
            .withValue(Organization.MIMETYPE,
                    Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY,
                            emptyToNull(org.getCompany()))
                            .withValue(Organization.TITLE,emptyToNull(org.getTitle()));
        ops.add(b.build());
        }

        // Gather and add Phyiscal Address records
        for (PhysicalAddressRecord address : this.mContactFacet.getPhysicalAddresses())
        {
            // One row per address; each text part passes through emptyToNull, so "" is stored as
            // null, while the storage type is written as given.
            Builder b =
                            getNewInsertWithOptionalBackRef(rawContactId)
                                    .withValue(
                                            ContactsContract.Data.MIMETYPE,
                                            StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(StructuredPostal.TYPE, address.getStorageType())
                                    .withValue(StructuredPostal.FORMATTED_ADDRESS,
                                            emptyToNull(address.getFormattedAddress()))
                                   .withValue(StructuredPostal.STREET, emptyToNull(address.getStreet()))
                                    .withValue(StructuredPostal.CITY, emptyToNull(address.getCity()))
                                    .withValue(StructuredPostal.REGION, emptyToNull(address.getState()))
                                    .withValue(StructuredPostal.POSTCODE, emptyToNull(address.getZip()))
                                    .withValue(StructuredPostal.COUNTRY, emptyToNull(address.getCountry()));

            ops.add(b.build());
        }

        // Gather and add Birthday Date
        String bday = this.mContactFacet.getDateOfBirth();
        // The birthday string is stored unchanged as Event data with TYPE_BIRTHDAY, and only null
        // skips it.
        if (bday != null){
        ops.add(getNewInsertWithOptionalBackRef(rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE,
                        Event.CONTENT_ITEM_TYPE).withValue(
                                Event.TYPE, Event.TYPE_BIRTHDAY)
                .withValue(Event.DATA, bday).build());
        }
        // Gather and add Anniversary Date
        String anniversary = this.mContactFacet.getAnniversary();
        // The anniversary follows the same rule with TYPE_ANNIVERSARY, so a contact can get up to
        // two Event rows.
        if (anniversary != null){
        ops.add(getNewInsertWithOptionalBackRef(rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE,
                        Event.CONTENT_ITEM_TYPE).withValue(
                                Event.TYPE, Event.TYPE_ANNIVERSARY)
                .withValue(Event.DATA, anniversary).build());
        }
        // Gather and add URL to picture
        String urlPic = this.mContactFacet.getPictureURL();
        // The picture URL goes in a Photo-typed row but in the SYNC1 column, with no image bytes;
        // a facet with both a URL and a PhotoRecord yields two Photo rows.
        if (urlPic != null) {
        ops.add(getNewInsertWithOptionalBackRef(rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE,
                        Photo.CONTENT_ITEM_TYPE).withValue(
                                Data.SYNC1, urlPic).build());
        }
        // Gather and add IM records
        for (IMRecord im : this.mContactFacet.getIMList())
        {
            // IM data and custom protocol are passed through emptyToNull, while type and protocol
            // are written exactly as the record supplies them.
            ops.add(getNewInsertWithOptionalBackRef(
                    rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Im.CONTENT_ITEM_TYPE)
                    .withValue(Im.TYPE,im.getStorageType())
                    .withValue(Im.DATA, emptyToNull(im.getData()))
                    .withValue(Im.PROTOCOL, im.getStorageProtocol())
                    .withValue(Im.CUSTOM_PROTOCOL, emptyToNull(im.getCustomProtocol()))
                    .build());
        }

        // The photo bytes are inserted with both extra keys set to true, as the last row of the
        // list.
        if (this.mContactFacet.getPhotoRecord() != null){
            PhotoRecord p = this.mContactFacet.getPhotoRecord();
            ops.add(getNewInsertWithOptionalBackRef(rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Photo.CONTENT_ITEM_TYPE).withValue(
                                    Photo.PHOTO, p.getPhoto())
                                    .withValue(SKIP_COMPRESSION_KEY, true)
                                    .withValue(CREATE_SMALL_DISPLAY_PHOTO, true)
                                    .build());
            }

        return ops;
    }

    /**
     * Method For holding Content Provider Inserts for Contacts
     * @param rawContactId --- Raw Contact Id
     * @return Builder Content Provider Inserts for Contacts
     */
    private Builder getNewInsertWithOptionalBackRef(String rawContactId)
    {
        Builder b = ContentProviderOperation.newInsert(mSyncAdapterDataContentUri);
        // Back reference index 0 takes the id produced by the first operation in the batch.
        // Example: AddContactCommand with an empty raw id builds [RawContacts insert, data
        // rows...], and when the batch is applied each data row's RAW_CONTACT_ID becomes the new
        // raw contact's id.
        if (TextUtils.isEmpty(rawContactId)){
            b = b.withValueBackReference(Data.RAW_CONTACT_ID, 0);
       } else
       {
           // A non-empty id must parse as an int: "42" stores 42, while a non-numeric or
           // out-of-range string throws NumberFormatException as the operations are built.
           b = b.withValue(Data.RAW_CONTACT_ID, Integer.parseInt(rawContactId));
       }
        return b;
    }

}
