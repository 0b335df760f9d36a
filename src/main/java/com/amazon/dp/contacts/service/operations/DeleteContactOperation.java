/*
 * Pushes local deletions to the server, one raw contact at a time. getCursor selects this
 * account's raw contacts that are flagged both deleted and dirty. For each row, getHttpRequest
 * builds an authenticated DELETE from the server id held in SYNC1, and parseResponseToOperations
 * returns a provider delete for the same row, matched by _ID. The base class drives these hooks
 * and records metrics under the names returned here. Both per-row methods read columns by name, so
 * the projection must keep _ID and SYNC1.
 */
package com.amazon.dp.contacts.service.operations;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.dp.contacts.configuration.ContactsConfiguration;
import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;
import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.dp.contacts.service.client.HttpResponseInfo;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.identity.auth.device.api.AuthenticatedHttpDelete;
import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public class DeleteContactOperation extends LocalToRemoteOperationBase {

    private static final String TAG = DeleteContactOperation.class.getSimpleName();

    /**
     * Four placeholders in a fixed order: account type, account name, deleted, dirty. The argument
     * array in getCursor must follow the same order, or the filter silently matches the wrong
     * rows.
     */
    private static final String DELETED_AND_DIRTY_SELECTION = ContactsContract.RawContacts.ACCOUNT_TYPE
        + " = ?" + " AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ?" + " AND "
        + ContactsContract.RawContacts.DELETED + " = ? " + " AND "
        + ContactsContract.RawContacts.DIRTY + " = ?";

    /**
     * _ID and SYNC1 are required because getHttpRequest and parseResponseToOperations look them up
     * by column name on each row.
     */
    private static final String[] CONTACTS_DELETED_AND_DIRTY_PROJECTION = { ContactsContract.RawContacts._ID,
        ContactsContract.RawContacts.DELETED, ContactsContract.RawContacts.DIRTY, ContactsContract.RawContacts.SYNC1 };

    @Override
    protected String getSource() {
        return TAG;
    }

    @Override
    protected String getServerTimerMetricName() {
        return AmazonMetricsUtil.DELETE_CONTACTS_SERVER_OPERATION_TIME;
    }

    @Override
    protected String getDBTimerMetricName() {
        return AmazonMetricsUtil.DELETE_CONTACTS_DB_OPERATION_TIME;
    }

    @Override
    protected String getRetryCountMetricName() {
        return AmazonMetricsUtil.DELETE_CONTACTS_OPERATION_RETRY;
    }

    @Override
    protected String getSyncOperationFailureMetricName() {
        return AmazonMetricsUtil.DELETE_CONTACTS_OPERATION_FAILURE_COUNT;
    }

    /**
     * The selection arguments are passed in the same order as the placeholders in
     * DELETED_AND_DIRTY_SELECTION.
     */
    @Override
    protected Cursor getCursor() {
        // The two TRUE values select only rows flagged both deleted and dirty.
        return getContentResolver().query(CONTACTS_URI, CONTACTS_DELETED_AND_DIRTY_PROJECTION,
                                        DELETED_AND_DIRTY_SELECTION,
                                        new String[] { getAccountType(), getAccountName(), TRUE, TRUE }, null);
    }

    /**
     * constructor
     * @param context -- context
     * @param client -- httpclient
     * @param dpConEndpoint -- the endpoint url
     * @param accountName -- the account name
     * @param accountType -- the account type
     * @param authMethod -- the auth method
     */
    public DeleteContactOperation(final Context context, HttpClient client, final String dpConEndpoint,
            final String accountName, final String accountType, AuthenticationMethod authMethod) {
        super(context, client, dpConEndpoint, accountName, accountType, authMethod);
    }

    @Override
    protected HttpRequestBase getHttpRequest(Cursor c) throws RetryableSyncFailedException, SyncFailedException {
        // SYNC1 holds the server-assigned id. If the projection dropped this column,
        // getColumnIndex would return -1 and the read would fail.
        final String source_id = c.getString(c.getColumnIndex(ContactsContract.RawContacts.SYNC1));
        AuthenticatedHttpDelete httpDelete = null;
        // TextUtils.isEmpty is true for both null and "", so a contact that was never given a
        // server id gets no request and this method returns null.
        if (!TextUtils.isEmpty(source_id)) {
            try {
                httpDelete = new AuthenticatedHttpDelete(getDeletePath(source_id), mAuth);
            }
            catch (final IllegalArgumentException e) {
                // A failure to build the request is raised as the non-retryable
                // SyncFailedException, not as RetryableSyncFailedException.
                throw new SyncFailedException(e);
            }
        }
        else {
            Log.v(TAG, "Skipping contact with null server-assigned id and local id "
                + c.getString(c.getColumnIndex(ContactsContract.RawContacts._ID)));
        }
        return httpDelete;
    }

    @Override
    protected ArrayList<ContentProviderOperation> parseResponseToOperations(HttpResponseInfo httpResponse, Cursor c) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Deletes exactly one row, the one with the current cursor row's _ID; the response content
        // does not change what is removed.
        ops.add(ContentProviderOperation.newDelete(CONTACTS_URI)
                                        .withSelection(ContactsContract.RawContacts._ID + "=?",
                                                new String[] { c.getString(c
                                                                .getColumnIndex(ContactsContract.RawContacts._ID)) })
                                        .build());
        return ops;
    }

    private String getDeletePath(final String sourceId) {
        final StringBuilder path = new StringBuilder(mDpConEndpoint);
        // A "/" is inserted before the id: endpoint E, resource path P and source id 42 give
        // E+P/42.
        path.append(ContactsConfiguration.getContactsResourcePath()).append("/").append(sourceId);
        final String deletePath = path.toString();
        Log.d(TAG, "getDeletePath: deletePath = " + deletePath);
        return deletePath;
    }

}
