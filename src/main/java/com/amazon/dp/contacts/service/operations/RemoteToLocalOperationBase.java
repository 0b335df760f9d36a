package com.amazon.dp.contacts.service.operations;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.dp.contacts.commands.ContactCommand;
import com.amazon.dp.contacts.commands.UpdateUpdateTokenCommand;
import com.amazon.dp.contacts.exceptions.IgnorableSyncFailedException;
import com.amazon.dp.contacts.exceptions.OptimisticLockException;
import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;
import com.amazon.dp.contacts.exceptions.SyncContactFailedException;
import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.dp.contacts.exceptions.SyncPageFailedException;
import com.amazon.dp.contacts.facets.DpContactFacet;
import com.amazon.dp.contacts.identifies.DigitalEntityFacet;
import com.amazon.dp.contacts.identifies.DigitalEntityFacetFactory;
import com.amazon.dp.contacts.service.client.DpConServiceClient;
import com.amazon.dp.contacts.service.client.HttpResponseInfo;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.dp.contacts.utils.AttributeUtils;
import com.amazon.dp.contacts.utils.Constants;
import com.amazon.dp.contacts.utils.HttpHelper;
import com.amazon.dp.contacts.utils.StorageHelper;
import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base syncing class.
 */
public abstract class RemoteToLocalOperationBase extends Operation {

    protected static final String TAG = RemoteToLocalOperationBase.class.getName();

    protected static final String METRICS_TAG = RemoteToLocalOperationBase.class.getSimpleName();

    protected static final String LIMIT_PARAM = "limit=100";

    protected static final String CONTACTS_KEY = "contacts";
    protected static final String CONTINUATION_TOKEN_KEY = "continuationToken";
    protected static final String UPDATE_TOKEN_KEY = "updateToken";
    protected static final String SYNC_REASON_KEY = "syncReason";

    /**
     * This literal may come from the service, and it is the default when a token key is absent.
     * Both callers treat it like an empty token.
     */
    protected static final String NULL_TOKEN = "null";

    protected static final String FACET_ID_KEY = "facetId";
    protected static final String FACET_LABEL_KEY = "label";
    protected static final String ATTRIBUTES_KEY = "attributes";

    /**
     * Marks every query and write through this URI as coming from a sync adapter, so the provider
     * does not set DIRTY on rows the sync writes, and deletes remove rows instead of only flagging
     * them.
     */
    protected static final Uri CONTACTS_URI = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .build();

    /**
     * Bind the account type first and the account name second.
     */
    protected static final String ACCT_TYPE_SELECTION = "account_type = ? AND account_name = ?";

    /**
     * Columns are read by name, not position. SYNC1 is matched against server ids and SYNC2 is
     * kept as the contact version in buildContactLookupTable.
     */
    protected static final String[] GET_RAW_CONTACTS_PROJECTION = new String[]{
            ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.SYNC1,
            ContactsContract.RawContacts.SYNC2,
            ContactsContract.RawContacts.DIRTY};

    protected DpConServiceClient.LocalDatabaseWriter mLocalDbWriter;

    protected StorageHelper.StoredToken mStoredToken;
    protected Constants.SyncReason mSyncReason;

    /**
     * Null sends no sync reason. Otherwise the enum name is passed to buildGetRequest on every
     * page.
     */
    public void setSyncReason(final Constants.SyncReason reason) {
        mSyncReason = reason;
    }

    public RemoteToLocalOperationBase(final Context context, final HttpClient client,
                                      final String dpConEndpoint, final String accountName,
                                      final String accountType,
                                      final StorageHelper.StoredToken storedToken,
                                      final DpConServiceClient.LocalDatabaseWriter dbWriter,
                                      final AuthenticationMethod auth) {
        super(context,
                client,
                dpConEndpoint,
                accountName,
                accountType,
                auth);
        mStoredToken = storedToken;
        mLocalDbWriter = dbWriter;
    }

    /**
     * Hook method for building a proper HttpRequestBase type
     * @param contToken Continuation Token
     * @param updToken Update Token
     * @param syncReason Optional String representing the reason for this sync operation
     * @return HttpRequestBase request to send to the service
     */
    protected abstract HttpRequestBase buildGetRequest(String contToken, String updToken,
                                              String syncReason);
    /**
     * Given the remote changes for all contacts (across all result pages) return
     * a list of transactional commands that will synchronize the local contacts database
     * to match the server state.
     * @param contacts List of contacts sent by dpcon
     * @return The list of commands that should be executed in order to sync the local database
     * @throws SyncFailedException on any error
     */
    protected abstract List<ContactCommand> remoteChangesToCommandMessage(
            final List<DigitalEntityFacet> contacts) throws SyncFailedException;

    /**
     * @return The metric category for this operation
     */
    protected abstract String getSyncOperationFailureMetricName();

    /**
     * @param contactIds List of server ids seen from the dpcon endpoint
     * @return List of commands necessary to prune the Cp2 database of references to contacts
     * that no longer exist in the cloud
     * @throws RetryableSyncFailedException If issues with parsing
     */
    protected abstract List<ContactCommand>
    generatePruneDbCommands(List<String> contactIds) throws RetryableSyncFailedException;

    /**
     * The possible metric sources that use the sync operation
     * @return The source name
     */
    protected abstract String getSource();

    /**
     * {@inheritDoc}
     */
    @Override
    public void doSyncOperation() throws SyncFailedException {

        // Without a stored token both tokens start empty, so the first request starts from the
        // beginning.
        String updToken = "";
        String contToken = "";
        if (mStoredToken != null) {
            updToken = mStoredToken.getUpdateToken();
            contToken = mStoredToken.getContinuationToken();
        }

        // Collects contact facet ids from every page, so pruning sees the full server set and not
        // just the last page.
        List<String> contactIds = new LinkedList<String>();
        ServiceGetResult serviceResult;
        // At least one page is always fetched. Paging ends when the returned continuation token is
        // empty or the literal "null". The result still holds that literal, because
        // doTransactionalOperation only normalizes its local copy.
        do {
            Log.v(TAG, "Sync: cT= " + contToken + " uT= " + updToken);
            serviceResult = doTransactionalOperation(contToken, updToken);
            updToken = serviceResult.getUpdToken();
            contToken = serviceResult.getContToken();

            contactIds.addAll(extractServerIds(serviceResult.getContacts()));
        } while (!TextUtils.isEmpty(contToken) && !contToken.equals(NULL_TOKEN));

        // attempt to prune the dirty/deleted contacts multiple times
        Throwable lastExceptionSeen = null;
        // Two attempts, 100 ms apart. Only RetryableSyncFailedException is retried; any other
        // exception from pruning propagates at once.
        for (int i = 0; i < 2; i++) {
            try {
                List<ContactCommand> cmds = generatePruneDbCommands(contactIds);
                // Null means there is nothing to prune, which still counts as success.
                if (cmds != null) {
                    mLocalDbWriter.applyChangeList(cmds, true);
                }
                return;
            } catch (RetryableSyncFailedException e) {
                lastExceptionSeen = e;
            }
            SystemClock.sleep(Constants.SLEEP_TIME_MS);
        }
        // Reached only after both attempts failed; the second failure is the cause.
        throw new SyncFailedException("unable to clean local db", lastExceptionSeen);
    }

    /**
     * Special call that wraps the contact sync and update token update in a single transaction
     * @param contToken Current continuation token
     * @param updToken Current update token
     * @return The parsed service result for the processed page
     * @throws SyncFailedException If sync fails
     */
    protected ServiceGetResult doTransactionalOperation(String contToken,
                                                        String updToken)
            throws SyncFailedException {
        Throwable lastErrorSeen = null;

        // These counters decide how the second attempt behaves and whether the update token is
        // cleared afterwards.
        int numOfPageFailures = 0;
        int numContactFailures = 0;
        // Two attempts with a 100 ms pause after each failure. Exceptions not caught below
        // propagate at once, skipping the retry, the failure metric and the token clearing.
        for (int i = 0; i < 2; i++) {
            try {
                String syncReason = null;
                if (mSyncReason != null) {
                    syncReason = mSyncReason.name();
                }
                HttpRequestBase httpRequest = buildGetRequest(contToken, updToken, syncReason);

                // Contact failures are ignored only on a second attempt that follows a contact
                // failure. If the first attempt failed at page level, on a lock or as retryable,
                // the second attempt stays strict.
                final HttpResponseInfo httpResponse = HttpHelper.sendRequest(httpRequest,
                        mClient);

                // parsing errors (at any level) are treat as transient for one attempt
                // last attempt is exactly that, and is allowed to ignore problem contacts
                final ServiceGetResult serviceResult
                        = parseJsonResponse(httpResponse, (numContactFailures == 1));

                // The page's changes are written before the token update. A failure here leaves
                // the stored tokens at the previous page, so the retry refetches the same page.
                List<ContactCommand> commands = remoteChangesToCommandMessage(
                        serviceResult.getContacts());

                mLocalDbWriter.applyChangeList(commands, false);

                // The service may omit the update token or send "null"; the caller's token is kept
                // so it is not lost. Example: the caller has "u1" and the page returns "null", so
                // "u1" is stored and returned.
                if (TextUtils.isEmpty(serviceResult.getUpdToken())
                        || NULL_TOKEN.equals(serviceResult.getUpdToken())) {
                    serviceResult.setUpdToken(updToken);
                }
                contToken = serviceResult.getContToken();
                updToken = serviceResult.getUpdToken();

                // Stored tokens use "" rather than "null". Only the local copies change; the
                // returned result keeps "null".
                if (contToken.equals(NULL_TOKEN)) { contToken = ""; }
                if (updToken.equals(NULL_TOKEN)) { updToken = ""; }
                // Written only after the page's changes were applied.
                mLocalDbWriter.applyChange(
                        new UpdateUpdateTokenCommand(updToken, contToken, mAccountName,
                                        mAccountType));
                return serviceResult;
            } catch (RetryableSyncFailedException e) {
                lastErrorSeen = e;
                Log.w(TAG, "Sync failed.  Retrying.", e);
            } catch (OptimisticLockException e) {
                lastErrorSeen = e;
                Log.w(TAG, "Sync failed.  Retrying.", e);
            } catch(SyncPageFailedException e) {
                lastErrorSeen = e;
                Log.w(TAG, "Sync failed.  Retrying.", e);
                // Two page-level failures cause clearUpdateToken after the loop.
                numOfPageFailures++;
            } catch(SyncContactFailedException e) {
                lastErrorSeen = e;
                Log.w(TAG, "Sync failed.  Retrying.", e);
                // One contact failure lets the next attempt skip unparseable contacts.
                numContactFailures++;
            } catch (IgnorableSyncFailedException e) {
                // no need to retry
                Log.w(TAG, "Sync failed due to input format exception, do not retry");
                // Leaves the loop without a retry and still ends in the metric and the
                // SyncFailedException below. Its cause is the earlier error, or null if there was
                // none.
                break;
            }
            SystemClock.sleep(Constants.SLEEP_TIME_MS);
        }
        // if we were unable to process multiple full pages, clear the update token to allow a full
        // sync on the next attempt
        if (numOfPageFailures >= 2) {
            clearUpdateToken();
        }
        // Recorded on every failed exit from the loop, including the ignorable break.
        AmazonMetricsUtil.recordIncrementByOne(getSource(),
                getSyncOperationFailureMetricName());
        throw new SyncFailedException("failed after retry", lastErrorSeen);
    }

    /**
     * Writes empty tokens through the resolver directly, not through mLocalDbWriter. Both passes
     * run even after a success. Errors are logged and never thrown, so the caller's
     * SyncFailedException is still raised.
     */
    private void clearUpdateToken() {
        for (int i = 0; i < 2; i++) {
            try {
                mResolver.applyBatch(ContactsContract.AUTHORITY,
                        new UpdateUpdateTokenCommand("", "", mAccountName,
                                mAccountType).generate());
            } catch (RemoteException e) {
                Log.e(TAG, "Error Clearing UpdateToken", e);
            } catch (OperationApplicationException e) {
                Log.e(TAG, "Error Clearing UpdateToken", e);
            }
            SystemClock.sleep(Constants.SLEEP_TIME_MS);
        }
    }

    /**
     * Builds table of contacts that are linked with the serverside contactIds
     *
     * @param contactIds IDs from the server to find in the local database
     * @return A map of Server Ids to Local IDs, only Ids found in the local database are present
     */
    protected Map<String, ContactLookupObject>
    buildContactLookupTable(final List<String> contactIds) {
        // Builds one placeholder per id, e.g. three ids give "?,?,?". The ids are bound as
        // arguments rather than spliced into the SQL.
        final int range = contactIds.size();
        final StringBuilder query = new StringBuilder();
        Cursor c = null;

        // build the parameterized query string
        for (int j = 0; j < range; j++) {
            if (j == 0) {
                query.append("?");
            } else {
                query.append(",?");
            }
        }

        try {
            c = mResolver.query(CONTACTS_URI, GET_RAW_CONTACTS_PROJECTION,
                    RawContacts.SYNC1 + " in (" + query.toString() + ")",
                    contactIds.toArray(new String[0]), null);
            // Rewinds before the moveToNext loop so the first row is not skipped.
            c.moveToPosition(-1);
            Map<String, ContactLookupObject> lookupTable =
                    new HashMap<String, ContactLookupObject>();

            while (c.moveToNext()) {
                // Rows with no server id are left out. If two rows share a server id, the later
                // row read wins.
                if (!TextUtils.isEmpty(c.getString(c.getColumnIndex(RawContacts.SYNC1)))) {
                    lookupTable.put(c.getString(c.getColumnIndex(RawContacts.SYNC1)),
                            new ContactLookupObject(
                                    c.getString(c.getColumnIndex(RawContacts._ID)),
                                    c.getString(c.getColumnIndex(RawContacts.SYNC2)),
                                    c.getInt(c.getColumnIndex(RawContacts.DIRTY)))
                    );
                }
            }
            return lookupTable;
        } finally {
            // The cursor is closed on both the normal and the exception path.
            if (c != null) { c.close(); }
        }
    }


    /**
     * Parses a {@link HttpResponseInfo} as json and generate a {@link ServiceGetResult}.
     * @param httpResponse Response to parse
     * @param ignoreContactExceptions Whether contacts that fail to parse are skipped
     * @return A parsed out response
     * @throws SyncPageFailedException
     * Thrown if response is unable to be parsed or missing tokens
     * @throws com.amazon.dp.contacts.exceptions.RetryableSyncFailedException
     * Thrown when a DP contact facet has no attributes
     * @throws SyncContactFailedException
     * Thrown if individual contects are unable to be parsed
     */
    public ServiceGetResult parseJsonResponse(final HttpResponseInfo httpResponse,
                                              final boolean ignoreContactExceptions)
            throws SyncPageFailedException, RetryableSyncFailedException,
            SyncContactFailedException {

        JSONObject response, attr;
        try {
            response = new JSONObject(httpResponse.getResponse());
        } catch (JSONException e) {
            throw new SyncPageFailedException(e);
        }

        if (response == null) {
            throw new SyncPageFailedException("Response is null or missing fields");
        }
        List<DigitalEntityFacet> facets = new LinkedList<DigitalEntityFacet>();
        JSONArray contacts;


        // By operator precedence this rejects a response that lacks contacts or lacks both tokens;
        // one token is enough.
        if (!response.has(CONTACTS_KEY) || (!response.has(CONTINUATION_TOKEN_KEY))
                && (!response.has(UPDATE_TOKEN_KEY))) {
            throw new SyncPageFailedException("Response is null or missing fields");
        }

        try {
            contacts = response.getJSONArray(CONTACTS_KEY);
        } catch (JSONException e) {
            throw new SyncPageFailedException(e);
        }


        // An absent token becomes the literal "null", which the callers treat as empty.
        String contToken = response.optString(CONTINUATION_TOKEN_KEY, NULL_TOKEN).toString();
        String updToken = response.optString(UPDATE_TOKEN_KEY, NULL_TOKEN).toString();

        for (int i = 0; i < contacts.length(); i++) {
            try {
                JSONObject rawFacet = contacts.getJSONObject(i);
                // optJSONObject yields null when attributes are missing or are not an object.
                attr = rawFacet.optJSONObject(ATTRIBUTES_KEY);

                final String id, label;
                // A missing id or label throws JSONException and counts as a contact failure
                // below.
                id = rawFacet.getString(FACET_ID_KEY);
                label = rawFacet.getString(FACET_LABEL_KEY);
                if (attr == null) {
                    //We're only expecting DP Contacts Facets to not have any attributes
                    if (DpContactFacet.LABEL.equals(label)){
                        // This is not caught inside the loop, so it aborts the whole page even
                        // when contact failures are ignored.
                        throw (new RetryableSyncFailedException
                                ("Expected Attributes for DpContactsFacet"));
                    }
                    // Other facet types go on with empty attributes.
                    attr = new JSONObject();
                }
                final Map<String, String> facetmap = AttributeUtils.parseAttributes(
                        attr, mAccountName, mAccountType);
                DigitalEntityFacet facet
                        = DigitalEntityFacetFactory.createDigitalEntityFacet(id, label, facetmap);
                // A null from the factory is a contact failure and is handled like a parse error.
                if (facet != null) {
                    facets.add(facet);
                } else {
                    if (ignoreContactExceptions) {
                        AmazonMetricsUtil.recordCount(METRICS_TAG,
                                                      AmazonMetricsUtil.CONTACT_PARSE_FAILURE_IGNORED, 1);
                    } else {
                        throw new SyncContactFailedException("Unable to construct ContactFacet");
                    }
                }
            } catch (JSONException e) {
                // When ignoring, the contact is skipped and counted, and the rest of the page is
                // kept.
                if (ignoreContactExceptions) {
                    AmazonMetricsUtil.recordCount(METRICS_TAG,
                            AmazonMetricsUtil.CONTACT_PARSE_FAILURE_IGNORED, 1);
                } else {
                    throw new SyncContactFailedException(e);
                }
            }
        }
        return new ServiceGetResult(contToken, updToken, facets);
    }

    /**
     * @param contacts List of incoming contacts
     * @return List of server ids from the incoming contacts
     */
    protected List<String> extractServerIds(List<DigitalEntityFacet> contacts) {
        // Defaults to contact facets only; doSyncOperation feeds this list to pruning.
        return extractServerIds(contacts, true);
    }

    /**
     * @param contacts List of incoming contacts
     * @param contactFacetOnly Whether or not we should ignore non Contact facets
     * @return List of server ids from the incoming contacts
     */
    protected List<String> extractServerIds(List<DigitalEntityFacet> contacts,
                                            final boolean contactFacetOnly) {
        List<String> serverIds = new LinkedList<String>();
        for (DigitalEntityFacet contact : contacts) {
            // Input order is kept in the result.
            if (contactFacetOnly && !(contact instanceof DpContactFacet)) {
                continue;
            }
            serverIds.add(contact.getId());
        }
        return serverIds;
    }

    /**
     * Gets the given attribute values for the contact
     * @param rawId The RawContactId to parse
     * @return Map representing the contact attributes
     * @throws SyncFailedException on error
     */
    protected Map<String, String> getLocalContactAttributes(String rawId)
            throws SyncFailedException {
        Cursor c = getContentResolver().
                query(CONTACTS_URI, FULL_DIRTY_PROJECTION,
                        RawContacts._ID + " = ?", new String[]{rawId}, null);

        JSONObject attributes = null;

        // When no row matches, attributes stays null and is passed to parseAttributes as null.
        if (c != null && c.moveToFirst()) {
            try {
                attributes = getContactJson(c);
            } catch (JSONException e) {
                // Both error kinds surface as a plain SyncFailedException.
                c.close();
                throw new SyncFailedException(e);
            } catch (RetryableSyncFailedException e) {
                c.close();
                throw new SyncFailedException(e);
            }
        }
        if (c != null) {
            c.close();
        }

        return AttributeUtils.parseAttributes(attributes, mAccountName, mAccountType);
    }

    /**
     * Checks if the server will overwrite a given dirty contact
     * Method name is a little awkward.
     *
     * @param dirtyContact Local dirty contact
     */
    protected void checkServerOverwriteDirtyContact(ContactLookupObject dirtyContact) {
        // DIRTY 1 marks a local change not yet synced. This only logs and records a metric;
        // nothing is changed here.
        if (dirtyContact != null && dirtyContact.getIsDirty() == 1) {
            Log.d(TAG, "Overriding dirty contact:" + dirtyContact.getRawContactId());
            AmazonMetricsUtil.recordCount(METRICS_TAG, AmazonMetricsUtil.SERVER_OVERWRITE_DIRTY_CONTACT_COUNT, 1);
        }
    }

    /**
     * The result returned from a pull contacts request or partial (limited) pull contacts
     * Holds the data from the service response
     */
    public static class ServiceGetResult {

        /**
         * Tokens are mutable so doTransactionalOperation can substitute the previous update token.
         */
        private String mContToken;
        private String mUpdToken;
        /**
         * Holds the list given to the constructor as it is, with no copy.
         */
        private final List<DigitalEntityFacet> mContacts;

        public String getContToken() {
            return mContToken;
        }

        public void setContToken(String contToken) {
            this.mContToken = contToken;
        }

        public String getUpdToken() {
            return mUpdToken;
        }

        public void setUpdToken(String updToken) {
            this.mUpdToken = updToken;
        }

        public List<DigitalEntityFacet> getContacts() {
            return mContacts;
        }

        public ServiceGetResult(String contToken, String updToken,
                                List<DigitalEntityFacet> contacts) {
            mContToken = contToken;
            mUpdToken = updToken;
            mContacts = contacts;
        }
    }

    /**
     * Object to hold values of the {@link RawContacts#SYNC1}, {@link RawContacts#SYNC2},
     * and {@link RawContacts#DIRTY} fields
     * Index represents server id
     */
    public static class ContactLookupObject {
        private final String mRawContactId;
        private final String mContactVersion;
        private final int mIsDirty;

        public String getRawContactId() {
            return mRawContactId;
        }
        public String getRawContactVersion() { return mContactVersion; }
        public int getIsDirty() { return mIsDirty; }
        public ContactLookupObject(String rawContactId, String contactVersion, int isDirty) {
            mRawContactId = rawContactId;
            mContactVersion = contactVersion;
            mIsDirty = isDirty;
        }

        /**
         * Equality and hashing use only the raw id and version. The dirty flag is ignored, so
         * objects that differ only in DIRTY are equal.
         */
        @Override
        public int hashCode() {
            // Concatenation turns a null field into "null", which stays consistent with
            // TextUtils.equals treating two nulls as equal.
            return (getRawContactId() + getRawContactVersion()).hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) { return true; }
            if (other == null) { return false; }
            if (other.getClass() != getClass()) { return false; }

            ContactLookupObject rhs = (ContactLookupObject) other;
            if (!TextUtils.equals(this.getRawContactId(), rhs.getRawContactId())) {
                return false;
            }
            if (!TextUtils.equals(this.getRawContactVersion(), rhs.getRawContactVersion())) {
                return false;
            }
            return true;
        }
    }
}
