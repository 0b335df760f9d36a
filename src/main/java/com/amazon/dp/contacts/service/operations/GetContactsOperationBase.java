package com.amazon.dp.contacts.service.operations;

import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.srr.SingleRequestResponseManager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.amazon.dp.contacts.commands.CommandMessage;
import com.amazon.dp.contacts.facets.ContactFacet;
import com.amazon.dp.contacts.identifies.DigitalEntityFacet;
import com.amazon.dp.contacts.identifies.DigitalEntityFacetFactory;
import com.amazon.dp.contacts.utils.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for operations that fetch contacts from the remote endpoint and match them against local
 * raw contacts of one account type. Subclasses implement getRemoteData.
 */
public abstract class GetContactsOperationBase
{

    protected static final String TAG                   = GetContactsOperationBase.class.getName();
    protected static final String CONTINUATION_TOKEN_KEY = "continuationToken";
    protected static final String UPDATE_TOKEN_KEY       = "updateToken";
    protected static final String LIMIT_PARAM           = "limit=100";

    /**
     * Matches raw contacts of the given account type and also those with no account type. The
     * single placeholder is bound to mAccountType.
     */
    protected static final String ACCT_TYPE_SELECTION   = ContactsContract.RawContacts.ACCOUNT_TYPE
                                                                + " = ? OR "
                                                                + ContactsContract.RawContacts.ACCOUNT_TYPE + " is NULL ";
    /**
     * A literal string, not Java null, that stands for an absent token. Compare tokens with
     * equals, never with == null.
     */
    protected static final String NULL_TOKEN            = "null";

    // Static vars
    protected static final Uri                         CONTACTS_URI               = ContactsContract.RawContacts.CONTENT_URI
                                                                                    .buildUpon()
                                                                                    .appendQueryParameter(
                                                                                            ContactsContract.CALLER_IS_SYNCADAPTER,
                                                                                            "true").build();

    /**
     * The column order is relied on by index: 0 is the raw contact id, 1 (SYNC1) is the facet id,
     * 2 (SYNC2) is the contact version.
     */
    protected static final String[]                    GET_RAW_CONTACTS_PROJECTION =
                                                                                           new String[] {
            ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SYNC1,
            ContactsContract.RawContacts.SYNC2 };
    protected final ContentResolver                    mResolver;
    protected final SingleRequestResponseManager       mSrrManager;
    protected final EndpointIdentity                   mDpConEndpoint;
    protected final String                             mAccountName;
    protected final String                             mAccountType;
    protected String                                   mUpdateToken;

    public GetContactsOperationBase(final ContentResolver resolver,
            final SingleRequestResponseManager srrManager, final EndpointIdentity dpConEndpoint,
            final String accountName, final String accountType)
    {
        mResolver = resolver;
        mSrrManager = srrManager;
        mDpConEndpoint = dpConEndpoint;
        mAccountName = accountName;
        mAccountType = accountType;
        // Same literal as NULL_TOKEN, so "no update token yet" looks like a response that carried
        // none.
        mUpdateToken = NULL_TOKEN;
    }

    /**
     * Convert the attributes in JSON to an Attributes Map.
     * 
     * @param attributes
     *            The JSON representation of the facet attributes.
     * @param accountName
     *            Account name added to the map.
     * @param accountType
     *            Account type added to the map.
     * @return The Attributes Map.
     */
    protected Map<String, String> parseAttributes(final JSONObject attributes,
            final String accountName, final String accountType)
    {
        // add all other known attributes
        Map<String, String> attributesMap = new HashMap<String, String>();
        // Every non-empty key is copied with its value converted to a string. Empty keys are
        // dropped.
        Iterator<?> iter = attributes.keys();
        while (iter.hasNext())
        {
            String attribute = iter.next().toString();
            if (!StringUtils.isNullOrEmpty(attribute))
            {
                attributesMap.put(attribute, attributes.optString(attribute, ""));
            }
        }
        // add account name/type locally
        attributesMap.put(ContactFacet.FieldType.ACCOUNT_NAME.toString(), accountName);
        // These are written after the loop, so they overwrite any server attribute with the same
        // key.
        attributesMap.put(ContactFacet.FieldType.ACCOUNT_TYPE.toString(), accountType);

        return attributesMap;
    }

    /**
     * 
     * Construct a lookup table which will map 'facetId' to 'ContactLookupObject'. Facet ID is what
     * is returned by DPCON).
     */
    protected Map<String, ContactLookupObject> buildContactLookupTable()
    {
        Cursor c = null;
        try
        {
            c = mResolver.query(CONTACTS_URI, GET_RAW_CONTACTS_PROJECTION, ACCT_TYPE_SELECTION,
                    new String[] { mAccountType }, null);
            // Puts the cursor before the first row so the loop below visits every row.
            c.moveToPosition(-1);
            Map<String, ContactLookupObject> localContacts = new HashMap<String, ContactLookupObject>();

            // Rows with the same facet id overwrite each other, so the last one read wins. An
            // empty query yields an empty map.
            while (c.moveToNext())
            {
                // Record with empty facetId will be considered invalid ones and be ignored.
                if (!StringUtils.isNullOrEmpty(c.getString(1)))
                {
                    // Key is facet ID, value will be raw contact ID and contact version.
                    localContacts.put(c.getString(1),
                            new ContactLookupObject(c.getString(0), c.getString(2)));
                }
            }
            return localContacts;

        }
        finally
        {
            if (c != null)
            {
                // Runs on both the normal and the exception path, so the cursor is never leaked.
                c.close();
            }
        }
    }

    /**
     * Parse JSON response from DPCon and add the contacts to given facet list.
     * 
     * @param jsonResponse
     *            The response from DPCON.
     * @param facets
     *            Facet list which will be populated.
     * @return The continuation and update tokens.
     * @throws JSONException
     *             on JSON failure.
     */
    protected String[] parseJsonResponse(final JSONObject jsonResponse,
            final List<DigitalEntityFacet> facets) throws JSONException
    {
        // Throws JSONException if "contacts" is missing or is not an array.
        JSONArray contacts = jsonResponse.getJSONArray("contacts");
        // Get the continuation/update token for sync.
        // Using optString with default value here to avoid the JSONException which will be thrown
        // if we call getString when the value does not exist or is of type JSONObject.NULL.
        String indicatorTokens[] =
            { jsonResponse.optString(CONTINUATION_TOKEN_KEY, NULL_TOKEN).toString(),
                    jsonResponse.optString(UPDATE_TOKEN_KEY, NULL_TOKEN).toString() };

        Log.v(TAG, "GetContacts token : " + indicatorTokens[0]);
        for (int i = 0; i < contacts.length(); i++)
        {
            JSONObject facetAsJSON = contacts.getJSONObject(i);

            // facetId and label are required. A missing one throws and aborts the rest of the
            // parse.
            String id = facetAsJSON.getString("facetId");
            String label = facetAsJSON.getString("label");
            JSONObject jsonAttributes = facetAsJSON.optJSONObject("attributes");
            // Only "com.dp.contact" facets must carry attributes. Any other label gets an empty
            // object, so its map holds just the account name and type.
            if (jsonAttributes == null)
            {
                // check if this is an dp.contacts facet (missing attributes should result in an
                // exception)
                if ("com.dp.contact".equals(label))
                {
                    throw new JSONException("Expected Attributes for DpContactsFacet");
                }
                jsonAttributes = new JSONObject();
            }
            // Facets are appended to the caller's list as they are parsed. If an exception is
            // thrown, the facets parsed before it stay in the list.
            facets.add(DigitalEntityFacetFactory.createDigitalEntityFacet(id, label,
                    parseAttributes(jsonAttributes, mAccountName, mAccountType)));
        }
        // Return the tokens in a string array.
        return indicatorTokens;
    }

    /**
     * Obtain contact data from DPConsumer.
     * 
     * @return commandMessage for local CP operation.
     * @throws IOException
     * @throws IllegalAccessException
     * @throws TimeoutException
     * @throws RequestFailedException
     */
    public abstract CommandMessage getRemoteData() throws IOException, IllegalAccessException,
            TimeoutException, RequestFailedException;

    /**
     * Local identity of a raw contact: its row id and the version stored in SYNC2.
     */
    protected static class ContactLookupObject
    {
        private final String mRawContactId;
        private final String mContactVersion;

        public String getRawContactId()
        {
            return mRawContactId;
        }

        public String getRawContactVersion()
        {
            return mContactVersion;
        }

        public ContactLookupObject(String rawContactId, String contactVersion)
        {
            mRawContactId = rawContactId;
            mContactVersion = contactVersion;
        }
    }
}
