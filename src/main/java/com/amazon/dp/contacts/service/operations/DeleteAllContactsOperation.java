/*
 * Sends one authenticated HTTP DELETE against the whole contacts resource, then turns the result
 * into local provider operations for this account. doSyncOperation enters the
 * LocalToRemoteOperationBase flow through doTransactionalOperation(null), which calls back into
 * the overridden hooks. No local rows drive the request. Once the request is made,
 * parseResponseToOperations either deletes the local contacts or only updates their local state,
 * depending on the flag given at construction. The metric getters supply the delete-all names, so
 * timing, retry and failure counts are recorded separately from single-contact deletes.
 */
package com.amazon.dp.contacts.service.operations;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dp.contacts.commands.ContactCommand;
import com.amazon.dp.contacts.commands.DeleteAllContactsCommand;
import com.amazon.dp.contacts.commands.UpdateLocalContactStateCommand;
import com.amazon.dp.contacts.configuration.ContactsConfiguration;
import com.amazon.dp.contacts.exceptions.OptimisticLockException;
import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;
import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.dp.contacts.service.client.HttpResponseInfo;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.identity.auth.device.api.AuthenticatedHttpDelete;
import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Contacts operation that deletes all of the user's contacts remotely and, optionally, locally.
 */
public class DeleteAllContactsOperation extends LocalToRemoteOperationBase {

    private static final String TAG = DeleteAllContactsOperation.class.getSimpleName();

    private final ContentProviderClient mProviderClient;
    /**
     * Set once in the constructor and read only in parseResponseToOperations: true removes local
     * contacts after the remote delete, false keeps them and only updates their local state.
     */
    private final boolean mDeleteLocal;

    public DeleteAllContactsOperation(final Context context, HttpClient client,
                                      final String dpConEndpoint, final String accountName,
                                      final String accountType,
                                      final ContentProviderClient providerClient,
                                      final boolean deleteLocalContacts,
                                      AuthenticationMethod authMethod) {
        super(context, client, dpConEndpoint, accountName, accountType, authMethod);
        mProviderClient = providerClient;
        mDeleteLocal = deleteLocalContacts;
    }

    @Override
    protected String getSource() {
        return TAG;
    }

    @Override
    protected String getServerTimerMetricName() {
        return AmazonMetricsUtil.DELETE_ALL_CONTACTS_SERVER_OPERATION_TIME;
    }

    @Override
    protected String getDBTimerMetricName() {
        return AmazonMetricsUtil.DELETE_ALL_CONTACTS_DB_OPERATION_TIME;
    }

    @Override
    protected String getRetryCountMetricName() {
        return AmazonMetricsUtil.DELETE_ALL_CONTACTS_OPERATION_RETRY;
    }

    @Override
    protected String getSyncOperationFailureMetricName() {
        return AmazonMetricsUtil.DELETE_ALL_CONTACTS_OPERATION_FAILURE_COUNT;
    }

    @Override
    public void doSyncOperation() throws SyncFailedException {
        try {
            // An OptimisticLockException is caught here and only logged, so it never reaches the
            // caller; a SyncFailedException from the same call still propagates.
            doTransactionalOperation(null);
        }
        catch (final OptimisticLockException e) {
            Log.w(TAG, "Optimistic lock unexpected during deleteAll operation, ignored.", e);
        }
    }

    @Override
    protected Cursor getCursor() {
        // Returns null because this operation works on the whole account rather than on selected
        // rows; getHttpRequest and parseResponseToOperations both ignore the cursor they are
        // given.
        return null;
    }

    @Override
    protected HttpRequestBase getHttpRequest(Cursor c) throws SyncFailedException {
        // The path carries no contact id, so the DELETE targets the whole contacts collection
        // rather than one entry.
        return new AuthenticatedHttpDelete(getDeleteAllPath(), mAuth);
    }

    private String getDeleteAllPath() {
        // The path is the endpoint followed directly by the configured resource path, with no
        // separator added: endpoint E and path P give E+P.
        final String deletePath = mDpConEndpoint + ContactsConfiguration.getContactsResourcePath();
        Log.d(TAG, "getDeleteAllPath: deletePath = " + deletePath);
        return deletePath;
    }

    @Override
    protected ArrayList<ContentProviderOperation> parseResponseToOperations(final HttpResponseInfo httpResponse,
            final Cursor c) throws RetryableSyncFailedException {
        // The response body is not inspected; the operations built depend only on mDeleteLocal and
        // the account.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContactCommand command;
        // Both branches build the command for the same Account, made from this operation's account
        // name and type.
        if(mDeleteLocal) {
            command = new DeleteAllContactsCommand(new Account(getAccountName(), getAccountType()));
        }
        else {
            command = new UpdateLocalContactStateCommand(new Account(getAccountName(), getAccountType()));
        }
        try {
            // generate() can fail with a RemoteException, which is wrapped as retryable so the
            // sync can be attempted again instead of failing outright.
            ops.addAll(command.generate());
        } catch (final RemoteException e) {
            throw new RetryableSyncFailedException(e);
        }
        return ops;
    }

}
