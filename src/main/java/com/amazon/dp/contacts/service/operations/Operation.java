/*
 * Turns one local raw contact into the JSON object a sync operation sends to the server, and holds
 * the shared state every sync step needs: context, content resolver, HTTP client, endpoint,
 * account name and type, and authentication method. getContactJson takes a cursor already on a raw
 * contact row and first loads that contact's small display photo through getSmallDisplayPhoto. It
 * then queries every Data row of the contact and maps each known MIME type onto facet fields.
 * Single-valued fields go straight into the object; multi-valued ones are collected as JSON
 * strings and added as arrays at the end. Subclasses supply doSyncOperation, which drives the
 * actual step.
 */
package com.amazon.dp.contacts.service.operations;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.amazon.dp.contacts.exceptions.OptimisticLockException;
import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;
import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.dp.contacts.facets.ContactFacet;
import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Operation {
    protected static final String TAG = Operation.class.getSimpleName();
    /**
     * Query parameter added with the value "true" to the raw contact's display photo URI in
     * getSmallDisplayPhoto.
     */
    private static final String SMALL_DISPLAY_PHOTO_KEY = "smallDisplayPhoto";
    protected static final String FALSE = "0";
    protected static final String TRUE = "1";
    /** Selection criteria for getting the CONTACT_DATA for a particular Raw Contact */
    private static final String CONTACTS_DATA_SELECTION =
            Data.RAW_CONTACT_ID + " = ? ";

    /**
     * Has one placeholder, so a query using it must pass exactly one selection argument, the raw
     * contact id as a string.
     */
    protected static final String RAW_CONTACT_ID_SELECTION = RawContacts._ID + " = ?";

    protected final Context mContext;
    /**
     * Left null when the constructor gets a null context; getSmallDisplayPhoto and getContactJson
     * then fail as soon as they call getContentResolver.
     */
    protected ContentResolver mResolver;
    protected final HttpClient mClient;
    protected final String mDpConEndpoint;
    protected final String mAccountName;
    protected final String mAccountType;
    protected AuthenticationMethod mAuth;

    /**
     * getContactJson reads _ID, SYNC2 and CUSTOM_RINGTONE by column name, so a cursor passed to it
     * needs at least these columns; this projection includes all three.
     */
    protected static final String[] FULL_DIRTY_PROJECTION = {
        RawContacts._ID,
        RawContacts.ACCOUNT_NAME,
        RawContacts.ACCOUNT_TYPE,
        RawContacts.DIRTY,
        RawContacts.DISPLAY_NAME_PRIMARY,
        RawContacts.SYNC1,
        RawContacts.SYNC2,
        RawContacts.CUSTOM_RINGTONE,
    };

    public Operation(Context context, HttpClient client, String dpConEndpoint, String accountName,
            String accountType, AuthenticationMethod auth) {
        mContext = context;
        // A null context is accepted here, which leaves mResolver unset rather than failing at
        // construction.
        if (mContext != null) {
            mResolver = mContext.getContentResolver();
        }
        mClient = client;
        mDpConEndpoint = dpConEndpoint;
        mAccountName = accountName;
        mAccountType = accountType;
        mAuth = auth;
    }

    /**
     * Every resolver access in this class goes through this method, so a subclass override changes
     * where photos and Data rows are read from.
     */
    protected ContentResolver getContentResolver() {
        return mResolver;
    }

    /**
     * Runs the operation: one step of a sync.
     */
    public abstract void doSyncOperation() throws SyncFailedException, OptimisticLockException;

    /**
     * Covers every Data column getContactJson reads: DATA1 to DATA10 for the text fields and
     * types, and DATA15, which Photo.PHOTO names, for the thumbnail blob.
     */
    public static final String[] CONTACTS_DATA_FULL_PROJECTION = {
        Data._ID,
        Data.MIMETYPE,
        Data.RAW_CONTACT_ID,
        Data.DATA1,
        Data.DATA2,
        Data.DATA3,
        Data.DATA4,
        Data.DATA5,
        Data.DATA6,
        Data.DATA7,
        Data.DATA8,
        Data.DATA9,
        Data.DATA10,
        Data.DATA14,
        Data.DATA15,
    };

    /**
     * Returns the raw contact's small display photo bytes, or null when the provider reports no
     * such file. An IOException while opening or reading becomes RetryableSyncFailedException,
     * which the base class retry loop treats as worth another attempt.
     */
    protected byte[] getSmallDisplayPhoto(int rawContactId) throws RetryableSyncFailedException {

        // Build URI and load photo data

        byte[] photoData = null;
        // For raw contact id 42 this gives the raw contacts URI ending in /42; display_photo and
        // smallDisplayPhoto=true are appended to it next.
        Uri photoUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);

        Uri rawContactPhotoUri = photoUri.buildUpon()
            .appendPath(RawContacts.DisplayPhoto.CONTENT_DIRECTORY)
            .appendQueryParameter(SMALL_DISPLAY_PHOTO_KEY, "true")
            .build();
        if (!Uri.EMPTY.equals(rawContactPhotoUri)) {
            try {
                AssetFileDescriptor fd = getContentResolver()
                    .openAssetFileDescriptor(rawContactPhotoUri, "r");

                // The file is copied in 16 KB chunks, so a 40,000-byte photo usually takes reads
                // of 16384, 16384 and 7232 bytes before read returns -1.
                byte[] buf = new byte[16384];
                int size;
                FileInputStream input = fd.createInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    while ((size = input.read(buf)) != -1) {
                        baos.write(buf, 0, size);
                    }
                    photoData = baos.toByteArray();
                } finally {
                    input.close();
                    fd.close();
                }
            } catch (FileNotFoundException e) {
                // File Not found ..do nothing.
            } catch (IOException e) {
                throw new RetryableSyncFailedException(e);
            }
        }

        return photoData;
    }

    /**
     * Creates a temporary push friendly JSON Object for a RawContact.
     * This method reads the Data Table and creates a custom JSON Object for the
     * RawContact.
     *
     * @param c        : Cursor with RawContact for which we are creating a new RawContact.
     * @return         JSON Object for the RawContact.
     */
    protected JSONObject getContactJson(Cursor c) throws JSONException,
            RetryableSyncFailedException {

        // The raw contact id is taken from the current row of c, so the caller must have moved the
        // cursor onto a row first.
        Integer rawContactId = c.getInt(c.getColumnIndex(RawContacts._ID));

        // We look at the Photo first so we can use the smallDisplayPhoto in
        // the Mimetype and not look for the photo
        byte[] photo = getSmallDisplayPhoto(rawContactId);

        // Create the JSON Object for this RawContact
        String version = c.getString(c.getColumnIndex(RawContacts.SYNC2));
        // A contact with no stored version in SYNC2 is sent with FacetConstants.NEW_VERSION, "-1".
        if (TextUtils.isEmpty(version)) {
            version = LocalToRemoteOperationBase.FacetConstants.NEW_VERSION;
        }

        String ringtone = c.getString(c.getColumnIndex(RawContacts.CUSTOM_RINGTONE));

        JSONObject obj = new JSONObject();
        obj.put(LocalToRemoteOperationBase.FacetConstants.VERSION_LABEL, version);

        // Get the data for this raw contact
        Cursor dataCursor = getContentResolver().query(Data.CONTENT_URI,
                CONTACTS_DATA_FULL_PROJECTION,
                CONTACTS_DATA_SELECTION,
                new String[] { rawContactId.toString() }, null);

        // A null Data cursor is reported as retryable, so the whole row gets a second attempt in
        // doTransactionalOperation.
        if (dataCursor == null) {
            throw new RetryableSyncFailedException("local dataCursor is null");
        }

        // Reset the cursor to read the first record
        dataCursor.moveToPosition(-1);

        // These lists hold each entry already encoded as JSON text, so the arrays built from them
        // at the end contain strings, not nested objects.
        List<String> phoneList = new ArrayList<String>();
        List<String> emailList = new ArrayList<String>();
        List<String> addressList = new ArrayList<String>();
        List<String> imList = new ArrayList<String>();
        List<String> websiteList = new ArrayList<String>();

        // Read through the Data records we got back for this Raw Contact
        while (dataCursor.moveToNext()) {

            // Get all the fields we need
            String mimetype = dataCursor.getString(dataCursor.getColumnIndex(Data.MIMETYPE));
            // DATA1 is read for every row whatever its type; each branch below decides what DATA1
            // means for its MIME type.
            String data1 = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA1));

            Log.d(TAG,"Value: "+data1);

            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {

                int intType = dataCursor.getInt(dataCursor.getColumnIndex(Data.DATA2));
                String label = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA3));

                // DATA2 holds the platform's integer phone type, and PhoneNumberType maps it to
                // the name sent to the server.
                String type = ContactFacet.PhoneNumberType.getPhoneNumberType(intType).toString();
                Log.d(TAG,"Phone Type "+type);

                JSONObject jsonPhone = new JSONObject();

                jsonPhone.put(ContactFacet.FieldType.PHONE_NUMBER.toString(),data1);
                jsonPhone.put(ContactFacet.FieldType.TYPE.toString(),type);

                // The label from DATA3 is sent only when non-empty, for example for a phone of
                // custom type.
                if (!TextUtils.isEmpty(label)) {
                    jsonPhone.put(ContactFacet.FieldType.LABEL.toString(),label);
                }

                phoneList.add(jsonPhone.toString());

            } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {

                int intType = dataCursor.getInt(dataCursor.getColumnIndex(Data.DATA2));
                String label = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA3));

                String type = ContactFacet.EmailType.getEmailType(intType).toString();
                Log.d(TAG,"Email Type "+type);

                JSONObject jsonEmail = new JSONObject();

                jsonEmail.put(ContactFacet.FieldType.EMAIL.toString(),data1);
                jsonEmail.put(ContactFacet.FieldType.TYPE.toString(),type);

                if (!TextUtils.isEmpty(label)) {
                    jsonEmail.put(ContactFacet.FieldType.LABEL.toString(),label);
                }

                emailList.add(jsonEmail.toString());

            } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    .equals(mimetype)) {

                // Create the JSON Fields for each of the Contact Facet Fields
                String firstName = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA2));
                String lastName = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA3));
                String middleName = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA5));
                String displayName = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA1));
                String phoneticFamily = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA9));
                String phoneticMiddle = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA8));
                String phoneticGiven = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA7));
                String prefix = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA4));
                String suffix = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA6));

                // Name parts go straight onto the top-level object, so if a contact had two name
                // rows, a later row's non-empty parts would overwrite the earlier row's.
                if (!TextUtils.isEmpty(firstName)) {
                    obj.put(ContactFacet.FieldType.FIRST_NAME.toString(),firstName);
                }
                if (!TextUtils.isEmpty(lastName)) {
                    obj.put(ContactFacet.FieldType.LAST_NAME.toString(),lastName);
                }
                if (!TextUtils.isEmpty(middleName))
                    obj.put(ContactFacet.FieldType.MIDDLE_NAME.toString(),middleName);

                if (!TextUtils.isEmpty(displayName)) {
                    obj.put(ContactFacet.FieldType.DISPLAY_NAME.toString(),displayName);
                }
                if (!TextUtils.isEmpty(phoneticFamily)) {
                    obj.put(ContactFacet.FieldType.PHONETIC_FAMILY_NAME.toString(),phoneticFamily);
                }
                if (!TextUtils.isEmpty(phoneticMiddle)) {
                    obj.put(ContactFacet.FieldType.PHONETIC_MIDDLE_NAME.toString(),phoneticMiddle);
                }
                if (!TextUtils.isEmpty(phoneticGiven)) {
                    obj.put(ContactFacet.FieldType.PHONETIC_GIVEN_NAME.toString(),phoneticGiven);
                }
                if (!TextUtils.isEmpty(prefix)) {
                    obj.put(ContactFacet.FieldType.NAME_PREFIX.toString(),prefix);
                }
                if (!TextUtils.isEmpty(suffix)) {
                    obj.put(ContactFacet.FieldType.NAME_SUFFIX.toString(),suffix);
                }

            } else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimetype)) {


                String nickName = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA1));

                // Empty nicknames and notes are skipped, so the key is absent rather than set to
                // an empty string.
                if (!TextUtils.isEmpty(nickName)) {
                    obj.put(ContactFacet.FieldType.NICKNAME.toString(),nickName);
                }

            } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype)) {

                // Get the note
                String note = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA1));

                if (!TextUtils.isEmpty(note)) {
                    obj.put(ContactFacet.FieldType.NOTES.toString(),note);
                }

            } else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimetype)) {

                // Get the type and keep the date only for birthdays and anniversaries
                int type = dataCursor.getInt(dataCursor.getColumnIndex(Data.DATA2));

                // Only birthday and anniversary events are sent; Data rows of any other event type
                // add nothing.
                if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    String date = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA1));

                    if (!TextUtils.isEmpty(date)) {
                        obj.put(ContactFacet.FieldType.DATE_OF_BIRTH.toString(),date);
                    }
                }

                if (type == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
                    String date = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA1));

                    if (!TextUtils.isEmpty(date)) {
                        obj.put(ContactFacet.FieldType.ANNIVERSARY.toString(), date);
                    }
                }

            } else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                    .equals(mimetype)) {

                // Get all the fields we need
                String website = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA1));

                // Always Add it to the array
                websiteList.add(website);

            } else if (ContactsContract.CommonDataKinds
                    .Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {

                // Company and title are put without an empty check; in org.json putting a null
                // value removes the key, so a missing title leaves no title key at all.
                JSONObject jsonOrg = new JSONObject();
                String company = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA1));
                String title = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA4));

                jsonOrg.put(ContactFacet.FieldType.COMPANY.toString(),company);
                jsonOrg.put(ContactFacet.FieldType.TITLE.toString(),title);

                // The organization is stored as JSON text on the top-level object, and a second
                // organization row would replace the first.
                obj.put(ContactFacet.FieldType.ORGANIZATION.toString(),jsonOrg.toString());

            } else if (ContactsContract.CommonDataKinds.StructuredPostal
                    .CONTENT_ITEM_TYPE.equals(mimetype)) {

                JSONObject jsonAddress = new JSONObject();
                int type = dataCursor.getInt(dataCursor.getColumnIndex(Data.DATA2));
                String street = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA4));
                String zip = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA9));
                String country = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA10));
                String city = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA7));
                String fFormattedAddress = dataCursor.getString(dataCursor.getColumnIndex(Data
                                .DATA1));
                String fState = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA8));

                // DATA2 holds the platform's integer postal type, which AddressType maps to the
                // name sent with the address.
                String jsonAddType = ContactFacet.AddressType.getAddressType(type).toString();

                // Unset address parts are null here and so, as with the organization, leave no key
                // in the address object.
                jsonAddress.put(ContactFacet.AddressFields.City.toString(),city);
                jsonAddress.put(ContactFacet.AddressFields.Street.toString(),street);
                jsonAddress.put(ContactFacet.AddressFields.Zip.toString(),zip);
                jsonAddress.put(ContactFacet.AddressFields.State.toString(),fState);
                jsonAddress.put(ContactFacet.AddressFields.Country.toString(),country);
                jsonAddress.put(ContactFacet.AddressFields.FormattedAddress.toString(),fFormattedAddress);

                jsonAddress.put(ContactFacet.FieldType.TYPE.toString(),jsonAddType);
                addressList.add(jsonAddress.toString());

            } else if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimetype)) {

                JSONObject jsonIm = new JSONObject();
                int type = dataCursor.getInt(dataCursor.getColumnIndex(Data.DATA2));
                String IMData = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA1));
                String customProtocol = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA6));
                String IMProtocol = dataCursor.getString(dataCursor.getColumnIndex(Data.DATA5));

                // DATA5 holds the IM protocol as a number, and it is mapped to a protocol name
                // here; a missing or non-numeric one counts as custom. A custom protocol name in
                // DATA6 is sent only when it is non-empty.
                int protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
                try {
                    protocol = Integer.parseInt(IMProtocol);
                } catch (NumberFormatException e) {
                    // Stays PROTOCOL_CUSTOM.
                }

                String jsonImProtocol = ContactFacet.IMProtocolType.getIMProtocolType(protocol)
                        .toString();

                // DATA2 holds the IM type, mapped separately from the protocol parsed from DATA5
                // above.
                String jsonImType = ContactFacet.IMType.getIMType(type).toString();

                jsonIm.put(ContactFacet.IMFields.Protocol.toString(),jsonImProtocol);
                jsonIm.put(ContactFacet.IMFields.IMData.toString(),IMData);

                jsonIm.put(ContactFacet.FieldType.TYPE.toString(),jsonImType);

                if (!TextUtils.isEmpty(customProtocol)) {
                    jsonIm.put(ContactFacet.IMFields.Custom_Protocol.toString(),customProtocol);
                }

                imList.add(jsonIm.toString());

            } else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
                // Check if we already found the smallDisplayPhoto
                // only if we have not found it shall we try to read it
                if (photo == null) {
                    photo = dataCursor.getBlob(dataCursor.getColumnIndex(Photo.PHOTO));
                }
                // An empty or missing photo is skipped with continue so no PHOTO key is written.
                if ((photo == null) || (photo.length == 0)) {
                    continue;
                }

                // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP leaves out line
                // breaks; padding is kept, so 40,000 bytes encode to 53,336 characters.
                String photoStr = android.util.Base64
                        .encodeToString(photo, Base64.NO_WRAP | Base64.URL_SAFE);

                JSONObject jsonImage = new JSONObject();

                jsonImage.put(ContactFacet.PhotoFields.Photo.toString(),photoStr);

                obj.put(ContactFacet.FieldType.PHOTO.toString(),jsonImage.toString());

            }
        }
        // The Data cursor is closed only after every row has been read; the multi-valued lists are
        // complete from here on.
        dataCursor.close();

        // Each array key is written only when at least one entry was found; two phone rows give a
        // PHONE value that is the text of an array of two JSON strings.
        if (phoneList.size() > 0) {
            JSONArray jsonArray = new JSONArray(phoneList);
            obj.put(ContactFacet.FieldTypeMultiple.PHONE.toString(),jsonArray.toString());
        }

        if (emailList.size() > 0) {
            JSONArray jsonArray = new JSONArray(emailList);
            obj.put(ContactFacet.FieldTypeMultiple.EMAILS.toString(),jsonArray.toString());
        }

        if (websiteList.size() > 0) {
            JSONArray jsonArray = new JSONArray(websiteList);
            obj.put(ContactFacet.FieldTypeMultiple.WEBSITE.toString(),jsonArray.toString());
        }

        if (addressList.size() > 0) {
            JSONArray jsonArray = new JSONArray(addressList);
            obj.put(ContactFacet.FieldTypeMultiple.ADDRESS.toString(),jsonArray.toString());
        }

        if (imList.size() > 0) {
            JSONArray jsonArray = new JSONArray(imList);
            obj.put(ContactFacet.FieldTypeMultiple.IM.toString(),jsonArray.toString());
        }

        // The ringtone comes from the raw contact row itself, not from the Data table, and an
        // empty value adds no key.
        if (!TextUtils.isEmpty(ringtone)) {
            obj.put(ContactFacet.FieldType.CUSTOM_RINGTONE.toString(),ringtone);
        }

        return obj;

    }

}
