package com.amazon.dp.contacts.service.operations;

import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.srr.SingleRequestResponseManager;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;
import android.util.Log;

import com.amazon.dp.contacts.commands.UpdateContactCommand;
import com.amazon.dp.contacts.configuration.ContactsConfiguration;
import com.amazon.dp.contacts.facets.ContactFacet;
import com.amazon.dp.contacts.facets.ContactFacet.AddressFields;
import com.amazon.dp.contacts.facets.ContactFacet.AddressType;
import com.amazon.dp.contacts.facets.ContactFacet.EmailType;
import com.amazon.dp.contacts.facets.ContactFacet.FieldType;
import com.amazon.dp.contacts.facets.ContactFacet.FieldTypeMultiple;
import com.amazon.dp.contacts.facets.ContactFacet.IMFields;
import com.amazon.dp.contacts.facets.ContactFacet.IMProtocolType;
import com.amazon.dp.contacts.facets.ContactFacet.IMType;
import com.amazon.dp.contacts.facets.ContactFacet.PhoneNumberType;
import com.amazon.dp.contacts.facets.ContactFacet.PhotoFields;
import com.amazon.dp.contacts.facets.DpContactFacet;
import com.amazon.dp.contacts.service.client.HttpHelper;
import com.amazon.dp.contacts.service.client.HttpResponseInfo;
import com.amazon.dp.contacts.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation to send deletes for locally deleted items and updates for items that are dirty.
 */
public class SendLocalChangesOperation {
    /**
     * The TAG for logging.
     */
    private static final String TAG = SendLocalChangesOperation.class.getName();

    /**
     * A boolean value that is false.
     */
    private static final String FALSE = "0";

    /**
     * A boolean value that is true.
     */
    private static final String TRUE = "1";

    /**
     * The facet ID for a brand new contact.
     */
    private static final String NEW_FACET = "-1";

    /**
     * The version value for a brand new contact.
     */
    private static final String NEW_VERSION = "-1";

    /**
     * The delimiter.
     */
    private static final String DELIMITER = "--";

    /**
     * The Uri for operations within the Contacts Provider.
     */
    private static final Uri CONTACTS_URI = RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

    /**
     * The column number for the raw contact ID.
     */
    private static final int COLUMN_RAWCONTACT_ID = 0;

    /**
     * The column number for custom ringtone used to update the server with local custom ringtone
     * changes.
     */
    private static final int CUSTOM_RINGTONE = 7;

    /**
     * The path to the contacts resource.
     */
    private static final String CONTACTS_PATH = ContactsConfiguration.getContactsResourcePath();

    /**
     * The start of the facet JSON.
     */
    private static final String FACET_START = "{\"digitalEntityFacet\": {\"facetId\":\"";

    /**
     * The label and attribute for the facet JSON.
     */
    private static final String FACET_LABEL_AND_ATTRIBUTES = "\", \"label\": \"com.dp.contact\", \"attributes\":";

    /**
     * The end of the facet JSON.
     */
    private static final String END_GARBAGE = "}}";

    /**
     * The version attribute.
     */
    private static final String VERSION_LABEL = "dp.contact.version";

    /**
     * The selection string for querying the data rows of a raw contact.
     */
    private static final String CONTACTS_DATA_SELECTION = ContactsContract.Data.RAW_CONTACT_ID + " = ? ";

    /**
     * The selection string for querying for deleted contacts.
     */
    private static final String DELETED_AND_DIRTY_SELECTION = RawContacts.ACCOUNT_TYPE + " = ? AND "
            + RawContacts.DELETED +" = ?  AND "+ RawContacts.DIRTY + " = ?";

    /**
     * The selection string for querying for dirty contacts.
     */
    private static final String NOTDELETED_AND_DIRTY_SELECTION = "("+RawContacts.ACCOUNT_TYPE + " = ? OR "+  RawContacts.ACCOUNT_TYPE + " is NULL ) AND "+ RawContacts.DIRTY + " = ? AND "
            + RawContacts.DELETED +" = ?";

    /**
     * The selection string for querying for contacts to be uploaded to the server.
     */
    private static final String NEW_CONTACTS_SELECTION = RawContacts.SYNC1 +" is NULL AND ((" + 
            RawContacts.ACCOUNT_TYPE + " = ? OR "+  RawContacts.ACCOUNT_TYPE + " is NULL ) AND "+ RawContacts.DIRTY + " = ? AND "+ RawContacts.DELETED +" = ?)";


    /**
     * The column number for the data item MIME type.
     */
    private static final int DATA_COLUMN_MIMETYPE = 1;

    /**
     * The column number for the data value.
     */
    private static final int DATA_COLUMN_DATA1 = 3;

    /**
     * The column number for the data type.
     */
    private static final int DATA_COLUMN_DATA2 = 4;

    /**
     * The column number for the data label.
     */
    private static final int DATA_COLUMN_DATA3 = 5;

    /**
     * The column containing sync1, the server-assigned ID.
     */
    private static final int COLUMN_SYNC1 = 3;

    /**
     * Portion of the projection returned with the contact cursor dirty.
     */
    private static final String[] CONTACTS_DELETED_AND_DIRTY_PROJECTION = {
            ContactsContract.RawContacts._ID, 
            ContactsContract.RawContacts.DELETED, 
            ContactsContract.RawContacts.DIRTY, 
            ContactsContract.RawContacts.SYNC1 };

    /**
     * The column containing the ID.
     */
    private static final int DIRTY_COLUMN_ID = 0;

    /**
     * The column containing sync1 aka the facet.
     */
    private static final int DIRTY_COLUMN_SYNC1 = 5;

    /**
     * The column containing sync2 aka the version.
     */
    private static final int DIRTY_COLUMN_SYNC2 = 6;

    /**
     * Full projection returned with the contact cursor when dirty.
     */
    private static final String[] FULL_DIRTY_PROJECTION = {
            ContactsContract.RawContacts._ID, 
            ContactsContract.RawContacts.ACCOUNT_NAME,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.RawContacts.DIRTY, 
            ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.RawContacts.SYNC1, 
            ContactsContract.RawContacts.SYNC2,
            ContactsContract.RawContacts.CUSTOM_RINGTONE};

    /**
     * Full projection returned with the data cursor.
     */
    public static final String[] CONTACTS_DATA_FULL_PROJECTION = {
            ContactsContract.Data._ID, 
            ContactsContract.Data.MIMETYPE, 
            ContactsContract.Data.RAW_CONTACT_ID, 
            Data.DATA1,
            Data.DATA2, 
            Data.DATA3,
            Data.DATA4,              // Full name prefix.
            Data.DATA5,              // Full name middle name.
            Data.DATA6,              // Full name suffix.
            Data.DATA7,              // ALL PHONETIC NAMES
            Data.DATA8,              // for
            Data.DATA9,              // Full Phonetic Name.
            Data.DATA10,
            Data.DATA14,             // Photo file ID
            Data.DATA15};            // Photo image data blob


    private final ContentResolver mResolver;
    private final SingleRequestResponseManager mSrrManager;
    private final EndpointIdentity mDpConEndpoint;
    private final String mAccountName;
    private final String mAccountType;

    public SendLocalChangesOperation(final ContentResolver cr,
            SingleRequestResponseManager srrManager, EndpointIdentity dpConEndpoint,
            String accountName, String accountType) {
        mResolver = cr;
        mSrrManager = srrManager;
        mDpConEndpoint = dpConEndpoint;
        mAccountName = accountName;
        mAccountType = accountType;
    }

    /**
     * This method sends all contacts that do not have a facet to the server.
     *
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     * @throws IllegalAccessException
     * @throws TimeoutException
     * @throws RequestFailedException
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public void sendNewContacts() throws IllegalArgumentException, IllegalStateException, IOException, IllegalAccessException,
    TimeoutException, RequestFailedException, RemoteException, OperationApplicationException {
        Log.v(TAG, "Beginning to send new contacts to server.");
        createOrUpdateRemoteContacts(true);
    }


    /**
     * This method inspects all contacts that are locally dirty or deleted and updates the server
     * with these changes.
     * @throws IllegalArgumentException 
     * @throws IllegalStateException 
     * @throws IOException 
     * @throws IllegalAccessException 
     * @throws TimeoutException 
     * @throws RequestFailedException 
     * @throws RemoteException 
     * @throws OperationApplicationException 
     */
    public void sendLocalChanges() throws IllegalArgumentException, IllegalStateException, IOException,
    IllegalAccessException, TimeoutException, RequestFailedException, RemoteException, OperationApplicationException {
        Log.v(TAG, "Beginning to send local contact changes to server.");
        // Deletes go first. Deleted rows never reach the update pass, because both update
        // selections require DELETED to be "0".
        sendDeletedContacts();
        createOrUpdateRemoteContacts(false);
    }

    /**
     * This method deletes all data on the server for the account associated with the class.
     * @return True if the response from the server was successful
     * @throws IllegalArgumentException 
     * @throws IllegalStateException 
     * @throws IOException 
     * @throws IllegalAccessException 
     * @throws TimeoutException 
     * @throws RequestFailedException 
     * @throws RemoteException 
     * @throws OperationApplicationException 
     */
    public boolean  sendDeleteAllContacts() throws IllegalArgumentException, IllegalStateException, IOException,
    IllegalAccessException, TimeoutException, RequestFailedException, RemoteException, OperationApplicationException {
        // Construct and send the appropriate DELETE request
        final String path = getDeleteAllPath();
        final HttpDelete httpRequest = new HttpDelete(path);
        final HttpResponseInfo httpResponseInfo = HttpHelper.sendRequest(httpRequest, mDpConEndpoint, mSrrManager);

        // If a 200 response code is returned, assume success
        if (httpResponseInfo.getStatusCode() != HttpStatus.SC_OK) {
            Log.d(TAG, "Contact DeleteAll did not return 200, rescheduling for 5 minutes from now");
            return false;
        }
        return true;
    }

    /**
     * This method inspects all contacts that are locally deleted and sends delete requests to the server.
     * @throws IllegalArgumentException 
     * @throws IllegalStateException 
     * @throws IOException 
     * @throws IllegalAccessException 
     * @throws TimeoutException 
     * @throws RequestFailedException 
     * @throws RemoteException 
     * @throws OperationApplicationException 
     */
    private void sendDeletedContacts() throws IllegalArgumentException, IllegalStateException, IOException,
    IllegalAccessException, TimeoutException, RequestFailedException, RemoteException, OperationApplicationException {
        Log.v(TAG, "Beginning to send local contact deletes.");
        Cursor c = null;
        // The arguments fill account type, DELETED and DIRTY in that order. Unlike the update
        // queries, this selection does not match rows whose account type is NULL.
        try {
            // Send DELETE requests for all data that is marked for deletion
            c = mResolver.query(CONTACTS_URI, CONTACTS_DELETED_AND_DIRTY_PROJECTION,
                    DELETED_AND_DIRTY_SELECTION, new String[] { mAccountType, TRUE, TRUE }, null);

            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // Rewinding to before the first row lets the moveToNext loop start at row 0.
            c.moveToPosition(-1);
            while (c.moveToNext()) {

                // COLUMN_SYNC1 is 3 because SYNC1 is the fourth entry of
                // CONTACTS_DELETED_AND_DIRTY_PROJECTION. It is not interchangeable with
                // DIRTY_COLUMN_SYNC1, which is 5 and indexes the full projection.
                final String syncKey = c.getString(COLUMN_SYNC1);

                if (!StringUtils.isNullOrEmpty(syncKey)) {
                    Log.v(TAG, "Deleting contact from server with ID " + syncKey);

                    // Construct and send the appropriate DELETE request
                    final String path = getDeletePath(syncKey);
                    if (path != null) {
                        final HttpDelete httpRequest = new HttpDelete(path);
                        final HttpResponseInfo httpResponseInfo = HttpHelper.sendRequest(httpRequest, mDpConEndpoint,
                                mSrrManager);
                        Log.v(TAG, "DeleteContact returned status code: "
                                + httpResponseInfo.getStatusCode() + ", body: "
                                + httpResponseInfo.getResponse());

                        // If a 200 response code is returned, assume success
                        if (httpResponseInfo.getStatusCode() == HttpStatus.SC_OK) {
                            Log.v(TAG, "Contact deletion successful of contact with ID " + syncKey);
                            // Clear the dirty flag after delete.
                            OperationsUtility.addOperationToClearDirtyFlag(CONTACTS_URI, c, ops);
                        }
                    }
                } else {
                    // DIRTY_COLUMN_ID is 0 and works with both projections because _ID is first in
                    // each.
                    Log.v(TAG, "Skipping contact with null server-assigned id and local id " + c.getString(DIRTY_COLUMN_ID));
                    // No delete request without sync1; only clear the dirty flag.
                    OperationsUtility.addOperationToClearDirtyFlag(CONTACTS_URI, c, ops);
                }

                // The batch is applied after every row, so each completed server delete is
                // recorded locally before the next request is sent. An exception later in the loop
                // does not undo earlier rows.
                if (!ops.isEmpty()) {
                    mResolver.applyBatch(ContactsContract.AUTHORITY, ops);
                    ops.clear();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * This method inspects all new or dirty contacts and updates the server for these contacts.
     *
     * @param noUpdates  True to send only new contacts to the server
     * @throws IllegalArgumentException 
     * @throws IllegalStateException 
     * @throws IOException 
     * @throws IllegalAccessException 
     * @throws TimeoutException 
     * @throws RequestFailedException 
     * @throws RemoteException 
     * @throws OperationApplicationException 
     */
    private void createOrUpdateRemoteContacts(boolean noUpdates)
    throws IllegalArgumentException, IllegalStateException, IOException,
    IllegalAccessException, TimeoutException, RequestFailedException,
    RemoteException, OperationApplicationException {

        if (noUpdates) {
            Log.v(TAG, "Sending new contacts.");
        }
        else {
            Log.v(TAG, "Sending local contact changes.");
        }

        // NEW_CONTACTS_SELECTION is the dirty selection restricted to rows whose SYNC1 is NULL,
        // meaning rows with no server-assigned ID yet.
        String selection;
        if (noUpdates) {
            selection = NEW_CONTACTS_SELECTION;
        } else {
            selection = NOTDELETED_AND_DIRTY_SELECTION;
        }
        Log.d(TAG, selection);

        // Send a PUT request for each contact that is locally dirty.
        final Cursor c = mResolver.query(CONTACTS_URI, FULL_DIRTY_PROJECTION, selection,
                new String[] { mAccountType, TRUE, FALSE }, null);

        // For both selections the arguments fill account type, DIRTY and DELETED in that order.
        // The result is dirty rows that are not deleted, for this account type or with no account
        // type.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        c.moveToPosition(-1);
        while (c.moveToNext()) {

            // Construct and send the PUT request using the JSON
            final HttpPut httpRequest = new HttpPut(CONTACTS_PATH);
            Log.v(TAG, "Sending local dirty");
            String json = "";
            try {
                json = getContactJson(c);
                Log.v(TAG, "JSON for dirty looks like " + json);
            } catch (JSONException e) {
                Log.e(TAG, "JSON exception");
            }
            // The entity below is the gzip-compressed JSON, so the header tells the server to
            // decompress it.
            httpRequest.setHeader("Content-Encoding", "gzip");
            httpRequest.setEntity(new ByteArrayEntity(HttpHelper.gzipCompress(json)));
            final HttpResponseInfo httpResponseInfo = HttpHelper.sendRequest(httpRequest, mDpConEndpoint, mSrrManager);
            Log.v(TAG, "SaveContact returned status code: " + httpResponseInfo.getStatusCode() + ", body: " +
                    httpResponseInfo.getResponse());

            // Only a 200 response with a parsable body changes local state. Any other status
            // leaves the row dirty, so the next pass sends it again.
            if (httpResponseInfo.getStatusCode() == HttpStatus.SC_OK) {
                JSONObject response;
                try {
                    response = new JSONObject(httpResponseInfo.getResponse());
                    // Both keys must be present in the response; a missing key throws
                    // JSONException, which is logged, and the row stays dirty.
                    final String contactServerId = response.getString("contactId");
                    final String contactVersion = response.getString("contactVersion");

                    // The map is filled by an instance initializer when it is constructed, so it
                    // captures the ID of the cursor's current row and the version just returned.
                    // serialVersionUID is declared because the anonymous subclass of HashMap is
                    // Serializable.
                    ops.addAll(new UpdateContactCommand(new DpContactFacet(contactServerId, new HashMap<String, String>() {
                        private static final long serialVersionUID = 1L;

                        {
                            put(ContactFacet.FieldType.RAW_CONTACT_ID.toString(), c.getString(DIRTY_COLUMN_ID));
                            put(ContactFacet.FieldType.VERSION.toString(), contactVersion);
                            put(ContactFacet.FieldType.ACCOUNT_NAME.toString(), mAccountName);
                            put(ContactFacet.FieldType.ACCOUNT_TYPE.toString(), mAccountType);
                        }
                    })).generate());
                    // The dirty flag is cleared only after the server accepted the contact, and it
                    // is queued after the operations generated for the same row.
                    OperationsUtility.addOperationToClearDirtyFlag(CONTACTS_URI, c, ops);
                } catch (JSONException e) {
                    Log.d(TAG, "error parsing json", e);
                }
            }

            // The batch is applied after every row, so each contact the server accepted is
            // recorded locally before the next request is sent. An exception later in the loop
            // does not undo earlier rows.
            if (!ops.isEmpty()) {
                mResolver.applyBatch(ContactsContract.AUTHORITY, ops);
                ops.clear();
            }
        }
        c.close();
    }

    /**
     * Read the full resolution photo of a raw contact.
     *
     * @param rawContactId    The raw contact ID for this photo
     * @return The photo bytes, or null if they could not be read
     */
    private byte[] getFullResPicture(int rawContactId) {
        final Uri rawContactPhotoUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
        byte[] photoBytes = null;
        AssetFileDescriptor fd;
        try {
            // A missing display photo surfaces as an IOException (FileNotFoundException) and is
            // caught below, so the method returns null rather than throwing.
            fd = mResolver.openAssetFileDescriptor(rawContactPhotoUri, "r");
            // The stream is copied in 16384-byte chunks, so a 40000-byte photo takes three reads:
            // 16384, 16384 and 7232.
            final byte[] buffer = new byte[16384];
            FileInputStream fis = null;
            try {
                fis = fd.createInputStream();

                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int size;
                while ((size = fis.read(buffer)) != -1) {
                    baos.write(buffer, 0, size);
                }
                photoBytes = baos.toByteArray();
            } finally {
                if (fis != null) {
                    fis.close();
                }
                // The descriptor is closed after the stream, even when reading fails.
                fd.close();
            }
        } catch (IOException e) {
            // No readable photo; return null.
        }
        return photoBytes;
    }

    /**
     * This method creates the facet JSON for the dirty contact. This function also adds in a version
     * number so that it will be known to the server whether the change is acceptable.
     *
     * @param c The raw contact cursor
     * @return The facet JSON string for the server
     * @throws JSONException
     */
    private String getContactJson(final Cursor c) throws JSONException {

        final Integer rawContactId = c.getInt(COLUMN_RAWCONTACT_ID);
        // DIRTY_COLUMN_SYNC1, DIRTY_COLUMN_SYNC2 and CUSTOM_RINGTONE are positions 5, 6 and 7 of
        // FULL_DIRTY_PROJECTION. Reordering that array shifts every one of them.
        String id = c.getString(DIRTY_COLUMN_SYNC1);
        if(StringUtils.isNullOrEmpty(id)) {
            // A contact with no SYNC1 is sent with facet ID "-1" and, below, version "-1", marking
            // it as brand new to the server.
            id = NEW_FACET;
        }

        // The full-resolution display photo is preferred. When it cannot be opened, the Photo
        // row's DATA15 blob is used instead, and the photo is emitted only if the contact has a
        // Photo row.
        byte[] photoBytes = getFullResPicture(rawContactId);
        String version = c.getString(DIRTY_COLUMN_SYNC2);
        if(StringUtils.isNullOrEmpty(version)) {
            version = NEW_VERSION;
        }
        final String customRingtone = c.getString(CUSTOM_RINGTONE);

        final JSONObject json = new JSONObject();
        json.put(VERSION_LABEL, version);

        // Select data rows for the specific contact ID.
        final Cursor data = mResolver.query(ContactsContract.Data.CONTENT_URI,
                CONTACTS_DATA_FULL_PROJECTION,
                CONTACTS_DATA_SELECTION, new String[] { rawContactId.toString() }, null);
        data.moveToPosition(-1);
        //For collections
        List<String> phoneList = new ArrayList<String>();
        List<String> emailList = new ArrayList<String>();
        List<String> addressList = new ArrayList<String>();;
        List<String> imList = new ArrayList<String>();;
        Map<String, String> orgMap = new HashMap<String, String>();;
        List<String> websiteList = new ArrayList<String>();;
        while (data.moveToNext()) {
            final String mimeType = data.getString(DATA_COLUMN_MIMETYPE);
            final String value = data.getString(DATA_COLUMN_DATA1);
            Log.d(TAG, "Value: " + value);
            // Populate appropriate JSONObject fields based on the data type.
            if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // For phone and email rows, DATA2 holds the numeric type and DATA3 the custom
                // label; the label is sent only when non-empty.
                int intPhoneType = data.getInt(DATA_COLUMN_DATA2);
                final String label = data.getString(DATA_COLUMN_DATA3);
                String phoneType = PhoneNumberType.getPhoneNumberType(intPhoneType).toString();
                Log.d(TAG, "Phone Type " + phoneType);
                JSONObject phoneJSON = new JSONObject();
                phoneJSON.put(FieldType.PHONE_NUMBER.toString(), value);
                phoneJSON.put(FieldType.TYPE.toString(), phoneType);
                if(!StringUtils.isNullOrEmpty(label)) {
                    phoneJSON.put(FieldType.LABEL.toString(), label);
                }
                phoneList.add(phoneJSON.toString());
            } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                int intEmailType = data.getInt(DATA_COLUMN_DATA2);
                final String label = data.getString(DATA_COLUMN_DATA3);
                String emailType = EmailType.getEmailType(intEmailType).toString();
                Log.d(TAG, "Email Type " + emailType);
                JSONObject emailJSON = new JSONObject();
                emailJSON.put(FieldType.EMAIL.toString(), value);
                emailJSON.put(FieldType.TYPE.toString(), emailType);
                if(!StringUtils.isNullOrEmpty(label)) {
                    emailJSON.put(FieldType.LABEL.toString(), label);
                }
                emailList.add(emailJSON.toString());
            } else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // Name lookups by column name only work because each of these constants is one of
                // the DATAn columns in CONTACTS_DATA_FULL_PROJECTION. Any new field must have its
                // DATAn column added there, or getColumnIndex returns -1.
                final String firstName = data.getString(data.getColumnIndex(StructuredName.GIVEN_NAME));
                final String lastName = data.getString(data.getColumnIndex(StructuredName.FAMILY_NAME));
                final String middleName = data.getString(data.getColumnIndex(StructuredName.MIDDLE_NAME));
                final String displayName = data.getString(data.getColumnIndex(StructuredName.DISPLAY_NAME));
                final String phoneticFamilyName = data.getString(data.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));
                final String phoneticMiddleName = data.getString(data.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));
                final String phoneticGivenName = data.getString(data.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
                final String prefix = data.getString(data.getColumnIndex(StructuredName.PREFIX));
                final String suffix = data.getString(data.getColumnIndex(StructuredName.SUFFIX));
                if(!StringUtils.isNullOrEmpty(firstName)) {
                    json.put(FieldType.FIRST_NAME.toString(), firstName);
                }
                if(!StringUtils.isNullOrEmpty(lastName)) {
                    json.put(FieldType.LAST_NAME.toString(), lastName);
                }
                if(!StringUtils.isNullOrEmpty(middleName)) {
                    json.put(FieldType.MIDDLE_NAME.toString(), middleName);
                }
                if(!StringUtils.isNullOrEmpty(displayName)) {
                    json.put(FieldType.DISPLAY_NAME.toString(), displayName);
                }
                if(!StringUtils.isNullOrEmpty(phoneticFamilyName)) {
                    json.put(FieldType.PHONETIC_FAMILY_NAME.toString(), phoneticFamilyName);
                }
                if(!StringUtils.isNullOrEmpty(phoneticMiddleName)) {
                    json.put(FieldType.PHONETIC_MIDDLE_NAME.toString(), phoneticMiddleName);
                }
                if(!StringUtils.isNullOrEmpty(phoneticGivenName)) {
                    json.put(FieldType.PHONETIC_GIVEN_NAME.toString(), phoneticGivenName);
                }
                if(!StringUtils.isNullOrEmpty(prefix)) {
                    json.put(FieldType.NAME_PREFIX.toString(), prefix);
                }
                if(!StringUtils.isNullOrEmpty(suffix)) {
                    json.put(FieldType.NAME_SUFFIX.toString(), suffix);
                }
            } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
                final String nickname = data.getString(data.getColumnIndex(Nickname.NAME));
                if(!StringUtils.isNullOrEmpty(nickname)) {
                    json.put(FieldType.NICKNAME.toString(), nickname);
                }
            } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                final String note = data.getString(data.getColumnIndex(Note.NOTE));
                if(!StringUtils.isNullOrEmpty(note)) {
                    json.put(FieldType.NOTES.toString(), note);
                }
            } else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
                final int eventType = data.getInt(data.getColumnIndex(CommonDataKinds.Event.TYPE));
                // Only birthday events are sent; anniversaries and other event types are ignored.
                if(eventType == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    final String startDate = data.getString(data.getColumnIndex(CommonDataKinds.Event.START_DATE));
                    if(!StringUtils.isNullOrEmpty(startDate)) {
                        json.put(FieldType.DATE_OF_BIRTH.toString(), startDate);
                    }
                }
            } else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                final String website = data.getString(data.getColumnIndex(Website.URL));
                websiteList.add(website);
            } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                final JSONObject orgJSON = new JSONObject();
                final String company = data.getString(data.getColumnIndex(Organization.COMPANY));
                final String title = data.getString(data.getColumnIndex(Organization.TITLE));
                // The org.json put with a null value removes the key, so a missing company or
                // title is omitted rather than sent as null. The same applies to the address and
                // IM fields below.
                orgJSON.put(FieldType.COMPANY.toString(), company);
                orgJSON.put(FieldType.TITLE.toString(), title);
                // The organization object is stored as a string value, not a nested object, and
                // only the last organization row survives.
                json.put(FieldType.ORGANIZATION.toString(), orgJSON.toString());
            } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                final JSONObject addressJSON = new JSONObject();
                int intAddressType = data.getInt(data.getColumnIndex(StructuredPostal.TYPE));
                final String street = data.getString(data.getColumnIndex(StructuredPostal.STREET));
                final String zip = data.getString(data.getColumnIndex(StructuredPostal.POSTCODE));
                final String country = data.getString(data.getColumnIndex(StructuredPostal.COUNTRY));
                final String city = data.getString(data.getColumnIndex(StructuredPostal.CITY));
                final String formattedAddress = data.getString(data.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
                final String state = data.getString(data.getColumnIndex(StructuredPostal.REGION));
                String addressType = AddressType.getAddressType(intAddressType).toString();
                addressJSON.put(AddressFields.City.toString(), city);
                addressJSON.put(AddressFields.Street.toString(), street);
                addressJSON.put(AddressFields.Zip.toString(), zip);
                addressJSON.put(AddressFields.State.toString(), state);
                addressJSON.put(AddressFields.Country.toString(), country);
                addressJSON.put(AddressFields.FormattedAddress.toString(), formattedAddress);
                addressJSON.put(FieldType.TYPE.toString(), addressType);
                addressList.add(addressJSON.toString());
            } else if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
                final JSONObject imJSON = new JSONObject();
                final int intIMType = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
                final String imData = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                final String customProtocol = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
                final String stringProtocol = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
                // PROTOCOL is stored as text. A null or non-numeric value counts as a custom
                // protocol.
                int intProtocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
                try {
                    intProtocol = Integer.parseInt(stringProtocol);
                } catch (NumberFormatException e) {
                    // Stays PROTOCOL_CUSTOM.
                }
                String protocol = IMProtocolType.getIMProtocolType(intProtocol).toString();
                String imType = IMType.getIMType(intIMType).toString();
                imJSON.put(IMFields.Protocol.toString(), protocol);
                imJSON.put(IMFields.IMData.toString(), imData);
                imJSON.put(FieldType.TYPE.toString(), imType);
                if(!StringUtils.isNullOrEmpty(customProtocol)) {
                    imJSON.put(IMFields.Custom_Protocol.toString(), customProtocol);
                }
                imList.add(imJSON.toString());
            } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                if(photoBytes == null) {
                    photoBytes = data.getBlob(data.getColumnIndex(Data.DATA15));
                }
                if (!(photoBytes == null || photoBytes.length == 0)) {
                    // NO_WRAP keeps the encoding on one line, and URL_SAFE uses '-' and '_' in
                    // place of '+' and '/'. For example, bytes 0xFB 0xFF encode as "-_8=", with
                    // padding kept.
                    String photo = Base64.encodeToString(photoBytes, Base64.NO_WRAP | Base64.URL_SAFE);
                    int photoFileId = data.getInt(data.getColumnIndex(Photo.PHOTO_FILE_ID));
                    JSONObject photoJson = new JSONObject();
                    photoJson.put(PhotoFields.Photo.toString(), photo);
                    photoJson.put(PhotoFields.PhotoFileId.toString(), photoFileId);
                    json.put(FieldType.PHOTO.toString(), photoJson.toString());
                }
            }
        }
        data.close();
        
        // Each list holds JSON strings, so the resulting array contains quoted, escaped strings
        // rather than nested objects, and the array itself is stored as a string value. Empty
        // lists produce no key at all.
        if(phoneList.size() > 0) {
            json.put(FieldTypeMultiple.PHONE.toString(), new JSONArray(phoneList).toString());
        }
        if(emailList.size() > 0) {
            json.put(FieldTypeMultiple.EMAILS.toString(), new JSONArray(emailList).toString());
        }
        if(websiteList.size() > 0) {
            json.put(FieldTypeMultiple.WEBSITE.toString(), new JSONArray(websiteList).toString());
        }
        if(addressList.size() > 0) {
            json.put(FieldTypeMultiple.ADDRESS.toString(), new JSONArray(addressList).toString());
        }
        if(imList.size() > 0) {
            json.put(FieldTypeMultiple.IM.toString(), new JSONArray(imList).toString());
        }
        // The ringtone comes from the raw contact row, not from the data rows, and is sent only
        // when non-empty.
        if(!StringUtils.isNullOrEmpty(customRingtone)) {
            json.put(FieldType.CUSTOM_RINGTONE.toString(), customRingtone);
        }
        // Wraps the returned Contact JSON in a Facet
        return FACET_START + id + FACET_LABEL_AND_ATTRIBUTES +
                json.toString() + END_GARBAGE;
    }

    /**
     * Construct and return the DELETE request path for the specified data ID.
     *
     * @param sourceId    The contact's source ID
     * @return The DELETE request path for the contact
     */
    private String getDeletePath(final String sourceId) {
        // The delete path is CONTACTS_PATH followed by "/" and the server ID; an ID "abc" gives
        // CONTACTS_PATH + "/abc".
        final StringBuilder path = new StringBuilder(CONTACTS_PATH);
        path.append("/").append(sourceId);
        return path.toString();
    }
    /**
     * Construct and return the DELETE request path for the contact's collection.
     *
     * @return The DELETE request path for the contact
     */
    private String getDeleteAllPath() {
        // Deleting everything targets the collection path itself, with no ID appended.
        final StringBuilder path = new StringBuilder(CONTACTS_PATH);
        return path.toString();
    }
}
