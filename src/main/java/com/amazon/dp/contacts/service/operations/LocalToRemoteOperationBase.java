package com.amazon.dp.contacts.service.operations;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.amazon.dp.contacts.exceptions.IgnorableSyncFailedException;
import com.amazon.dp.contacts.exceptions.OptimisticLockException;
import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;
import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.dp.contacts.service.client.HttpResponseInfo;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.dp.contacts.utils.ArcusSettingsHelper;
import com.amazon.dp.contacts.utils.Constants;
import com.amazon.dp.contacts.utils.HttpHelper;
import com.amazon.dp.contacts.utils.OperationsUtility;
import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.util.ArrayList;

import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Operation which accepts an http request, parses the response into something that can be
 * applied locally.
 */
public abstract class LocalToRemoteOperationBase extends Operation {

    protected static final String TAG = LocalToRemoteOperationBase.class.getSimpleName();
    // url param key for the ADM registration id.
    protected static final String ADM_REGISTRATION_ID_PARAM_KEY = "admRegistrationId";
    /**
     * With CALLER_IS_SYNCADAPTER set, the contacts provider does not mark the rows this adapter
     * writes as dirty again.
     */
    protected static final Uri CONTACTS_URI = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

    // Set to true if any records to be processed are returned by getCursor.
    private boolean recordsProcessed = false;

    // Stores constants for facets.
    public static class FacetConstants {
        public static final String DELIMITER = "--";
        public static final String NEW_FACET = "-1";
        public static final String NEW_VERSION = "-1";
        public static final String FACET_START = "{\"digitalEntityFacet\": {\"facetId\":\"";
        public static final String FACET_LABEL_AND_ATTRIBUTES =
                "\", \"label\": \"com.dp.contact\", \"attributes\":";
        public static final String END_GARBAGE = "}}";
        /**
         * getContactJson stores the raw contact's SYNC2 version under this key, with "-1" when the
         * version is empty, matching NEW_VERSION.
         */
        public static final String VERSION_LABEL = "dp.contact.version";

    }

    public LocalToRemoteOperationBase(Context context, HttpClient httpClient, String endpoint,
            String accountName, String accountType, AuthenticationMethod authMethod) {
        super(context, httpClient, endpoint, accountName, accountType, authMethod);
    }

    @Override
    protected ContentResolver getContentResolver() {
        return mResolver;
    }

    protected String getAccountName() {
        return mAccountName;
    }

    protected String getAccountType() {
        return mAccountType;
    }

    public void doSyncOperation() throws SyncFailedException, OptimisticLockException {
        Cursor c = null;
        try {
            c = getCursor();
            // c will be null when there are no records to be processed (for instance, doing an
            // incremental sync and there are no dirty contacts).
            if (c == null) {
                // An empty batch leaves recordsProcessed unchanged.
                return;
            }

            // move to "before the start" so that moveToNext can be used to iterate cursor rows.
            c.moveToPosition(-1);
            // set recordsProcessed if there are any records to be processed
            if (c.getCount() > 0) {
                recordsProcessed = true;
            }
            while (c.moveToNext()) {
                doTransactionalOperation(c);
            }
        } finally {
            // The cursor is closed even when a row throws and aborts the loop.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Checks if any records need to be processed.
     * @return true if there are records to be processed.
     */
    public boolean getRecordsProcessed() {
        return recordsProcessed;
    }

    /**
     * Retrieves the cursor representing the batch of records to be processed.
     * @return the cursor to be processed or null when there are no cursors to be processed.
     */
    protected abstract Cursor getCursor();

    /**
     * Creates the httpUriBase.
     * @return httpUriBase
     */
    protected abstract HttpRequestBase getHttpRequest(Cursor currentRow) throws
            RetryableSyncFailedException, SyncFailedException;

    /**
     * Transforms the current row in the cursor into an http request and performs the request. The
     * response is then transformed into a batch used to update the local db. If the update still
     * fails after retrying, further sync work for this row is aborted and an exception is thrown.
     */
    protected void doTransactionalOperation(Cursor c) throws
            SyncFailedException, OptimisticLockException {

        Throwable lastErrorSeen = null;

        // Each row gets at most two attempts. OperationApplicationException,
        // RetryableSyncFailedException and RemoteException are caught, the thread pauses and the
        // whole attempt runs again. A retry rebuilds the request and reparses from the same cursor
        // row, so getHttpRequest and parseResponseToOperations must not rely on state left by a
        // failed attempt.
        for (int i = 0; i < 2; i++) {
            try {
                HttpRequestBase request = getHttpRequest(c);
                HttpResponseInfo response = null;

                // When getHttpRequest returns null, nothing is sent and parseResponseToOperations
                // receives a null response.
                if (request != null) {
                    addADMRegIdToHeader(request);
                    long startTime = System.nanoTime();
                    response = HttpHelper.sendRequest(request, mClient);
                    AmazonMetricsUtil.recordDurationMetric(getSource(), getServerTimerMetricName(),
                            startTime);
                }

                ArrayList<ContentProviderOperation> batch = parseResponseToOperations(response, c);

                long startTime = System.nanoTime();
                // The local batch is applied only after the server call. If the batch fails, the
                // next attempt sends the request again.
                mResolver.applyBatch(ContactsContract.AUTHORITY, batch);
                AmazonMetricsUtil.recordDurationMetric(getSource(), getDBTimerMetricName(),
                        startTime);

                // If this wasn't the first time through, record this as retry.
                if (i > 0) {
                    // This counter is recorded only when the second attempt succeeds.
                    AmazonMetricsUtil.recordCount(getSource(), getRetryCountMetricName(), 1);
                }
                // We succeeded, so break out of retry loop
                return;
            } catch (OperationApplicationException e) {
                lastErrorSeen = e;
                AmazonMetricsUtil.recordException(getSource(), e);
                Log.w(TAG, "Sync failed.  Retrying.", e);
            } catch (RetryableSyncFailedException e) {
                lastErrorSeen = e;
                AmazonMetricsUtil.recordException(getSource(), e);
                Log.w(TAG, "Sync failed.  Retrying.", e);
            } catch (OptimisticLockException e) {
                // Optimistic locking failed.  Rethrow to the caller.
                AmazonMetricsUtil.recordException(getSource(), e);
                // OptimisticLockException skips the retry and the failure counter. It also leaves
                // doSyncOperation, so the remaining rows of the cursor are not processed.
                throw e;
            } catch (RemoteException e) {
                lastErrorSeen = e;
                AmazonMetricsUtil.recordException(getSource(), e);
                Log.w(TAG, "Failed to update local db.  Retrying...", e);
            } catch (IgnorableSyncFailedException e) {
                // There was HTTP error, but it is due to format exception, do not retry
                AmazonMetricsUtil.recordException(getSource(), e);
                // An IgnorableSyncFailedException is not retried and not counted as a sync
                // failure. The row's sync1 column is cleared and the method returns normally, so
                // the next row still runs.
                Log.w(TAG, "Sync failed due to input format exception, do not retry");
                // Failed to do anything meaningful for this row.  Reset sync1 column.
                clearSync1Field(c);
                return;
            }
            // This pause also runs after the second failed attempt, so a row that fails twice
            // spends about 200 ms asleep before the throw.
            SystemClock.sleep(Constants.SLEEP_TIME_MS);
        }
        // If we can't get things working, break out of stuff
        AmazonMetricsUtil.recordIncrementByOne(getSource(), getSyncOperationFailureMetricName());
        // Only the retryable failures reach this point. Any other SyncFailedException from the
        // abstract methods propagates on the first attempt without this metric.
        throw new SyncFailedException("failed after retry", lastErrorSeen);
    }

    /**
     * Generates and applies a batch to reset the sync1 field to empty for the current row.
     * @param c the cursor
     */
    private void clearSync1Field(Cursor c) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        OperationsUtility.addOperationToClearSync1Field(CONTACTS_URI, c, ops);
        // A failure to clear the field is only logged. The caller returns normally either way.
        try {
            mResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException re) {
            Log.w(TAG, " Local operation to clear sync1 field failed.", re);
        } catch (OperationApplicationException oe) {
            Log.w(TAG, " Local operation to clear sync1 field failed.", oe);
        }
    }

    /**
    * Methods to add custom headers to HTTP request.
    *
    * @param httpRequest : HttpRequest
    *
    */
    protected void addADMRegIdToHeader(HttpRequest httpRequest) {

        // When ADM is disabled, the request goes out without the registration header.
        if (!ArcusSettingsHelper.admEnabled(mContext)) {
            Log.w(TAG, "ADM disabled per remote setting.");
            return;
        }

        ADM adm = new ADM(mContext);

        String admRegId = adm.getRegistrationId();
        if (!TextUtils.isEmpty(admRegId)) {
            httpRequest.setHeader(Constants.ADM_REGISTRATION_ID_HEADER, admRegId);
        } else {
            Log.w(TAG, "ADM registration id is null or empty");
        }
    }

    /**
     * The transformation to turn response into a collection of operations to perform on the local
     * db.
     */
    protected abstract ArrayList<ContentProviderOperation> parseResponseToOperations(
            HttpResponseInfo response, Cursor c)
                    throws RetryableSyncFailedException, SyncFailedException;

    /**
     * Returns source to be used for metric reporting.
     */
    protected abstract String getSource();

    /**
     * Returns server timer metric name
     */
    protected abstract String getServerTimerMetricName();

    /**
     * Returns database timer metric name
     */
    protected abstract String getDBTimerMetricName();

    /**
     * Returns Retry count metric name
     */
    protected abstract String getRetryCountMetricName();

    /**
     * Returns the metric name for sync operations that fail after retrying
     */
    protected abstract String getSyncOperationFailureMetricName();

}
