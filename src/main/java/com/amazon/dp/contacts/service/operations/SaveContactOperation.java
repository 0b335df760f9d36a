/*
 * Sends this account's new and edited contacts to the server, one authenticated PUT per row, and
 * writes the server's answer back onto the local row. getCursor selects the raw contacts to send.
 * getHttpRequest turns the current cursor row into a gzip-compressed request.
 * parseResponseToOperations turns the server's reply for that same row into content provider
 * operations. The metric-name getters give the base class the names for its timers and counters,
 * and TAG doubles as the operation's source name.
 */
package com.amazon.dp.contacts.service.operations;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.dp.contacts.commands.MarkContactCleanCommand;
import com.amazon.dp.contacts.commands.UpdateContactCommand;
import com.amazon.dp.contacts.configuration.ContactsConfiguration;
import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;
import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.dp.contacts.facets.ContactFacet;
import com.amazon.dp.contacts.facets.DpContactFacet;
import com.amazon.dp.contacts.service.client.HttpResponseInfo;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.dp.contacts.utils.HttpHelper;
import com.amazon.identity.auth.device.api.AuthenticatedHttpPut;
import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes local additions and edits to the server. Each raw contact of this account that is dirty
 * and not deleted is sent as one PUT; the server's id and version are then stored on the row and
 * its dirty flag cleared.
 */
public class SaveContactOperation extends LocalToRemoteOperationBase {

    private static final String TAG = SaveContactOperation.class.getSimpleName();

    /**
     * The placeholders are bound in order: account type, account name, dirty flag, deleted flag.
     */
    private static final String NOTDELETED_AND_DIRTY_SELECTION = ContactsContract.RawContacts.ACCOUNT_TYPE
        + " = ?" + " AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ?" + " AND "
        + ContactsContract.RawContacts.DIRTY + " = ?" + " AND "
        + ContactsContract.RawContacts.DELETED + " = ?";

    /**
     * Keeps no state of its own; every argument goes to the base class.
     */
    public SaveContactOperation(final Context context, HttpClient client, final String dpConEndpoint,
            final String accountName, final String accountType, AuthenticationMethod authMethod) {
        super(context, client, dpConEndpoint, accountName, accountType, authMethod);
    }

    @Override
    protected String getSource() {
        return TAG;
    }

    @Override
    protected String getServerTimerMetricName() {
        return AmazonMetricsUtil.SAVE_CONTACT_SERVER_OPERATION_TIME;
    }

    @Override
    protected String getDBTimerMetricName() {
        return AmazonMetricsUtil.SAVE_CONTACT_DB_OPERATION_TIME;
    }

    @Override
    protected String getRetryCountMetricName() {
        return AmazonMetricsUtil.SAVE_CONTACT_OPERATION_RETRY;
    }

    @Override
    protected String getSyncOperationFailureMetricName() {
        return AmazonMetricsUtil.SAVE_CONTACT_OPERATION_FAILURE_COUNT;
    }

    @Override
    protected Cursor getCursor() {
        // The selection arguments must follow the order of the placeholders in
        // NOTDELETED_AND_DIRTY_SELECTION: TRUE binds the dirty flag and FALSE the deleted flag.
        // Rows come back in no particular order because no sort order is given.
        return getContentResolver().query(CONTACTS_URI, FULL_DIRTY_PROJECTION,
                NOTDELETED_AND_DIRTY_SELECTION,
                new String[] { getAccountType(), getAccountName(), TRUE, FALSE }, null);
    }

    /**
     * The body is the contact's JSON wrapped in a facet whose id is the server id, or "-1" for a
     * contact the server does not know yet, gzip-compressed.
     */
    @Override
    protected HttpRequestBase getHttpRequest(Cursor c) throws RetryableSyncFailedException,
            SyncFailedException {
        // SYNC1 is read as the server id. TextUtils.isEmpty covers both null and "", so a row that
        // has never been synced falls back to NEW_FACET.
        String id = c.getString(c.getColumnIndex(ContactsContract.RawContacts.SYNC1));
        if (TextUtils.isEmpty(id)) {
            id = FacetConstants.NEW_FACET;
        }
        try {
            // getContactJson builds the JSON from the current cursor row, so the cursor must still
            // be on the row that is being sent.
            final String body = FacetConstants.FACET_START + id
                    + FacetConstants.FACET_LABEL_AND_ATTRIBUTES + getContactJson(c).toString()
                    + FacetConstants.END_GARBAGE;
            final AuthenticatedHttpPut httpPut = new AuthenticatedHttpPut(
                    mDpConEndpoint + ContactsConfiguration.getContactsResourcePath(), mAuth);
            // This header has to describe the entity on the next line, which is gzip bytes and not
            // plain JSON.
            httpPut.setHeader("Content-Encoding", "gzip");
            httpPut.setEntity(new ByteArrayEntity(HttpHelper.gzipCompress(body)));
            return httpPut;
        } catch (JSONException e) {
            throw new SyncFailedException(e);
        } catch (IOException e) {
            throw new RetryableSyncFailedException(e);
        }
    }

    @Override
    protected ArrayList<ContentProviderOperation> parseResponseToOperations(
            HttpResponseInfo httpResponse, Cursor c) throws RetryableSyncFailedException,
            SyncFailedException {
        try {
            // The reply must hold both "contactId" and "contactVersion". If either is missing,
            // getString throws a JSONException, which ends in a non-retryable SyncFailedException.
            final JSONObject response = new JSONObject(httpResponse.getResponse());
            final Map<String, String> attributes = new HashMap<String, String>();
            // The local _ID comes from the cursor row that produced the request, so the cursor
            // must not move between sending the request and parsing the reply.
            attributes.put(ContactFacet.FieldType.RAW_CONTACT_ID.toString(),
                    c.getString(c.getColumnIndex(ContactsContract.RawContacts._ID)));
            attributes.put(ContactFacet.FieldType.VERSION.toString(),
                    response.getString("contactVersion"));
            attributes.put(ContactFacet.FieldType.ACCOUNT_NAME.toString(), getAccountName());
            attributes.put(ContactFacet.FieldType.ACCOUNT_TYPE.toString(), getAccountType());
            final DpContactFacet facet =
                    new DpContactFacet(response.getString("contactId"), attributes);

            // The update operations come first and the mark-clean operations are appended after
            // them, so the returned list keeps that order.
            final ArrayList<ContentProviderOperation> ops = new UpdateContactCommand(facet).generate();
            ops.addAll(new MarkContactCleanCommand(facet).generate());
            return ops;
        } catch (JSONException e) {
            Log.d(TAG, "error parsing json", e);
            throw new SyncFailedException(e);
        } catch (RemoteException e) {
            throw new RetryableSyncFailedException(e);
        }
    }
}
