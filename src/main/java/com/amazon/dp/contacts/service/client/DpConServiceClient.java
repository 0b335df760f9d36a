package com.amazon.dp.contacts.service.client;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.dp.contacts.commands.ContactCommand;
import com.amazon.dp.contacts.configuration.AccountManagerBasedLocalizer;
import com.amazon.dp.contacts.configuration.ContactsConfiguration;
import com.amazon.dp.contacts.configuration.ContactsLocalizer;
import com.amazon.dp.contacts.exceptions.OptimisticLockException;
import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;
import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.dp.contacts.service.operations.DeleteAllContactsOperation;
import com.amazon.dp.contacts.service.operations.DeleteContactOperation;
import com.amazon.dp.contacts.service.operations.GetContactsOperation;
import com.amazon.dp.contacts.service.operations.GetUpdatesOperation;
import com.amazon.dp.contacts.service.operations.RemoteToLocalOperationBase;
import com.amazon.dp.contacts.service.operations.SaveADMRegistrationIdOperation;
import com.amazon.dp.contacts.service.operations.SaveContactOperation;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.dp.contacts.utils.Constants;
import com.amazon.dp.contacts.utils.StorageHelper;
import com.amazon.identity.auth.device.api.AuthenticationAwareHttpClient;
import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.util.List;

import org.apache.http.client.HttpClient;

/**
 * Provides logic to interact with the DP Contacts Service component.
 */
public class DpConServiceClient {

    private static final String TAG = DpConServiceClient.class.getName();
    private static final String METRICS_TAG = DpConServiceClient.class.getSimpleName();
    private static final String USER_AGENT_STRING = "android";

    private final Context mContext;
    private String mDpconEndpoint = null;
    protected AccountManagerBasedLocalizerFactory mLocalizerFactory;
    /**
     * Used for every get operation on this instance until setSyncReason replaces it.
     */
    private Constants.SyncReason mSyncReason = Constants.SyncReason.PERIODIC_SYNC;

    private LocalDatabaseWriter mLocalDbWriter;
    private volatile HttpClient mCurrentHttpClient;

    /**
     * Constructor.
     * 
     * @param context the activity context for this requester (should be the SyncService's context)
     */
    public DpConServiceClient(Context context) {
        mContext = context;
        Log.d(TAG, "Creating DpConRequester");
        // These permission checks only feed the log; construction goes ahead whether or not they
        // are granted.
        Log.d(TAG, "Does this have " + android.Manifest.permission.AUTHENTICATE_ACCOUNTS + " permission ? "
                + (context.checkCallingOrSelfPermission(android.Manifest.permission.AUTHENTICATE_ACCOUNTS) == PackageManager.PERMISSION_GRANTED));
        Log.d(TAG, "Does this have " + android.Manifest.permission.USE_CREDENTIALS + " permission ? "
                + (context.checkCallingOrSelfPermission(android.Manifest.permission.USE_CREDENTIALS) == PackageManager.PERMISSION_GRANTED));

        // Builds a fresh localizer on each call, but getDpconEndpoint calls it only once, because
        // the endpoint is cached.
        mLocalizerFactory = new AccountManagerBasedLocalizerFactory() {
            @Override
            public ContactsLocalizer getContactsLocalizer() {
                return new AccountManagerBasedLocalizer(mContext);
            }
        };
        // Default writer applies commands through the app's ContentResolver; setLocalDbWriter
        // replaces it for operations built afterwards.
        this.mLocalDbWriter = new LocalDatabaseWriterImpl(mContext.getContentResolver());
    }

    /**
     * Requests changes from the server since the provided token and applies them locally.
     * 
     * @param client the ContentProviderClient, used to get stored data from the local DB
     * @param acct the Account to sync
     * @param authMethod authMethod used to get authorization from Auth Service
     * @throws SyncFailedException
     */
    public void getRemoteChangesAndApplyLocally(ContentProviderClient client, Account acct, AuthenticationMethod authMethod) throws SyncFailedException {
        // Starts as null so the finally block skips shutdown if buildHttpClient itself throws.
        HttpClient httpClient = null;
        try {
            httpClient = buildHttpClient();
            RemoteToLocalOperationBase getOperation = buildOperation(client, acct, httpClient, authMethod);
            // Set before the operation runs, so the current reason reaches this sync.
            getOperation.setSyncReason(mSyncReason);

            Log.v(TAG, "Beginning to get remote changes from the server");
            long getRemoteChangesStartTime = System.nanoTime();
            getOperation.doSyncOperation();
            // Recorded only when doSyncOperation returns; an exception skips the metric.
            AmazonMetricsUtil.recordGetRemoteChangesTime(METRICS_TAG, getRemoteChangesStartTime);
            Log.v(TAG, "done reading remote changes and calculating local update operations.");
        } finally {
            // Each call builds its own client and shuts it down here, even on failure, so no
            // connections outlive the call.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Method to instantiate an HttpClient instance. Not final so it can be mocked during tests.
     * 
     * @return an HttpClient instance
     */
    public HttpClient buildHttpClient() {
        mCurrentHttpClient = new AuthenticationAwareHttpClient();
        return mCurrentHttpClient;
    }

    /**
     * Stops the step in progress: its client is shut down, so its request fails and no further
     * request of that step is sent.
     */
    public void onSyncCancelled() {
        final HttpClient httpClient = mCurrentHttpClient;
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Sends local changes Up to the server.
     * 
     * @param acct the Account to sync
     * @param authMethod authMethod used to get authorization from Auth Service
     * @throws OptimisticLockException
     * @throws SyncFailedException
     */
    public void sendLocalUpdates(Account acct, AuthenticationMethod authMethod) throws SyncFailedException, OptimisticLockException {
        HttpClient httpClient = null;
        try {
            httpClient = buildHttpClient();
            Log.v(TAG, "Beginning to send local contact updates to server.");

            String dpconEndpoint = getDpconEndpoint();
            SaveContactOperation sco = new SaveContactOperation(mContext, httpClient, dpconEndpoint, acct.name, acct.type, authMethod);
            long saveContactsStartTime = System.nanoTime();
            sco.doSyncOperation();

            // Timing is recorded only when records were processed, so runs with nothing to send
            // add no samples.
            if (sco.getRecordsProcessed()) {
                AmazonMetricsUtil.recordTotalSaveContactsOperationTime(METRICS_TAG, saveContactsStartTime);
            }
            Log.v(TAG, "Local updates saved to server.");
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Keeps in sync local deletes with the remote store.
     * 
     * @param acct the Account to sync
     * @param authMethod authMethod used to get authorization from Auth Service
     * @throws SyncFailedException
     */
    public void sendLocalDeletes(Account acct, AuthenticationMethod authMethod) throws SyncFailedException {
        HttpClient httpClient = null;
        try {
            httpClient = buildHttpClient();
            Log.v(TAG, "Beginning to send local contact deletes to server.");
            String dpconEndpoint = getDpconEndpoint();
            DeleteContactOperation dco = new DeleteContactOperation(mContext, httpClient, dpconEndpoint, acct.name, acct.type, authMethod);
            long startTime = System.nanoTime();
            dco.doSyncOperation();
            if (dco.getRecordsProcessed()) {
                AmazonMetricsUtil.recordTotalDeleteContactsOperationTime(METRICS_TAG, startTime);
            }
            Log.v(TAG, "Local deletes saved to server.");
        } catch (OptimisticLockException e) {
            Log.w(TAG, "Optimistic lock unexpected during delete operation, ignored.", e);
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Deletes all cloud and local contacts
     * 
     * @param acct the {@code Account} used to store contacts for this type of accounts
     * @param providerClient a {@code ContentProviderClient} for the local Contacts database
     * @param deleteLocal boolean to indicate whether to just delete cloud contacts or local ones too
     * @param authMethod authMethod used to get authorization from Auth Service
     * @throws SyncFailedException
     */
    public void deleteAllContacts(Account acct, ContentProviderClient providerClient, boolean deleteLocal, AuthenticationMethod authMethod) throws SyncFailedException {
        HttpClient httpClient = null;
        try {
            httpClient = buildHttpClient();
            String dpconEndpoint = getDpconEndpoint();
            DeleteAllContactsOperation daco = new DeleteAllContactsOperation(mContext, httpClient, dpconEndpoint, acct.name, acct.type, providerClient, deleteLocal, authMethod);
            long startTime = System.nanoTime();
            daco.doSyncOperation();
            // Unlike save and delete, the delete-all time is recorded whether or not anything was
            // removed.
            AmazonMetricsUtil.recordDeleteAllTime(METRICS_TAG, startTime);
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Sets localizer factory for test purposes. Be careful!
     */
    public void setLocalizerFactoryForTest(AccountManagerBasedLocalizerFactory localizerFactory) {
        // Takes effect only if set before the first endpoint lookup; after that, the cached
        // endpoint is returned and the factory is not asked again.
        this.mLocalizerFactory = localizerFactory;
    }

    /**
     * Build the operation to perform the client requests.
     * 
     * @param client the ContentProviderClient, used to get the stored token from the local DB
     * @param account {@code Account} to sync
     * @param remoteCommunicator the {@code HttpClient} implementation to use, assumed to be authenticated
     * @param authMethod authMethod used to get authorization from Auth Service
     * @return the built client operation object
     * @throws SyncFailedException
     */
    private RemoteToLocalOperationBase buildOperation(ContentProviderClient client, Account account, HttpClient remoteCommunicator,
                                                      AuthenticationMethod authMethod) throws SyncFailedException {
        RemoteToLocalOperationBase operation = null;

        StorageHelper.StoredToken previous = null;

        // A retryable read failure is swallowed and previous stays null, so the sync falls back to
        // a full fetch instead of failing.
        try {
            previous = StorageHelper.StoredToken.getFromStorage(client, account);
        } catch (RetryableSyncFailedException e) {
            // not much use in propagating this upward, just get contacts again if so
            Log.w(TAG, "Error getting stored token from db.  Continuing with sync and defaulting to 'getContacts'", e);
        }

        String dpconEndpoint = getDpconEndpoint();

        // A missing token, an empty update token or a failed token read all lead to a full
        // GetContactsOperation. Only a non-empty token gives an incremental GetUpdatesOperation.
        if (previous == null || TextUtils.isEmpty(previous.getUpdateToken())) {
            Log.d(TAG, "Creating GetContactsOperation");
            operation = new GetContactsOperation(mContext, remoteCommunicator, dpconEndpoint, account.name, account.type, mLocalDbWriter, authMethod);
        } else {
            operation = new GetUpdatesOperation(mContext, remoteCommunicator, dpconEndpoint, account.name, account.type, previous, mLocalDbWriter, authMethod);
        }

        return operation;
    }

    /**
     * Returns the DP Contacts endpoint.
     */
    private String getDpconEndpoint() {
        // Resolved once per instance and then cached, so later marketplace or domain changes are
        // not seen by this client. A null result from getEndpoint is looked up again on the next
        // call.
        if (mDpconEndpoint == null) {
            ContactsLocalizer cloc = mLocalizerFactory.getContactsLocalizer();
            String currentMarketplace = cloc.getCurrentPFM();
            ContactsConfiguration.Domain currentDomain = cloc.getCurrentDomain();
            mDpconEndpoint = ContactsConfiguration.getEndpoint(currentMarketplace, currentDomain);
            Log.v(TAG, "Current PFM: " + currentMarketplace);
            Log.v(TAG, "Current Domain: " + currentDomain);
            Log.v(TAG, "Fetched endpoint: " + mDpconEndpoint);
        }
        return mDpconEndpoint;
    }

    public void setLocalDbWriter(LocalDatabaseWriter localDbWriter) {
        this.mLocalDbWriter = localDbWriter;
    }

    /**
     * interface to represent a factory class that returns an AccountManagerBasedLocalizer implementation
     */
    public interface AccountManagerBasedLocalizerFactory {
        public ContactsLocalizer getContactsLocalizer();
    }

    public void saveAdmRegistrationId(String regId, Account account, AuthenticationMethod authMethod) {
        // An empty id or a null account returns with no request and no preference change.
        if (TextUtils.isEmpty(regId) || account == null) {
            Log.w(TAG, "Empty or null parameters");
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String oldAdmRegId = sharedPreferences.getString(Constants.SAVED_ADM_REGISTRATION_ID, "");

        // Only an id that differs from the last one the server accepted is sent; an unchanged id
        // costs no request.
        if (TextUtils.isEmpty(oldAdmRegId) || !regId.equals(oldAdmRegId)) {
            HttpClient httpClient = null;
            try {
                httpClient = buildHttpClient();
                String dpconEndpoint = getDpconEndpoint();
                SaveADMRegistrationIdOperation saro = new SaveADMRegistrationIdOperation(httpClient, authMethod, dpconEndpoint, regId);
                long saveAdmRegistrationIdStartTime = System.nanoTime();
                boolean successful = saro.sendRequest();
                AmazonMetricsUtil.recordDurationMetric(METRICS_TAG, AmazonMetricsUtil.SAVE_ADM_REGISTRATION_ID_OPERATION_TIME, saveAdmRegistrationIdStartTime);
                if (successful) {
                    Log.d(TAG, "ADM registration id " + regId + "successfully saved to the server");
                    // Commit the shared preference with the new registration ID
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    // The id is stored only after the server accepts it, so a failed send is
                    // attempted again on the next call with the same id.
                    editor.putString(Constants.SAVED_ADM_REGISTRATION_ID, regId);
                    editor.apply();
                } else {
                    // The stored id is left unchanged on failure; only the failure count is
                    // recorded.
                    AmazonMetricsUtil.recordIncrementByOne(METRICS_TAG, AmazonMetricsUtil.SAVE_ADM_REGISTRATION_ID_FAILURE_COUNT);
                }
            } finally {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        } else {
            Log.d(TAG, "ADM registration id - " + regId + " already saved on the server");
        }
    }

    public void setSyncReason(Constants.SyncReason reason) {
        mSyncReason = reason;
    }

    /*
     * Inner class representing a simple interface to write contacts to the local contacts database
     * 
     * Allows the calling app to override this behavior if there are special needs for either sending the
     * database updates to a different endpoint, or for applying custom logic during the process (i.e. inheriting from this class)
     */
    public static class LocalDatabaseWriterImpl implements LocalDatabaseWriter {
        private final ContentResolver mResolver;

        public LocalDatabaseWriterImpl(ContentResolver resolver) {
            this.mResolver = resolver;
        }

        @Override
        public void applyChangeList(List<ContactCommand> changeList, boolean ignoreFailures) throws RetryableSyncFailedException {
            Log.v(TAG, "Processing contacts...");
            // Each command is its own batch. When failures are not ignored, the first failing
            // command stops the loop, and commands applied before it stay applied.
            for (ContactCommand cc : changeList) {
                try {
                    this.applyChange(cc);
                } catch (RetryableSyncFailedException e) {
                    // With ignoreFailures set, a failing command is skipped and the rest of the
                    // list is still applied.
                    if (!ignoreFailures) {
                        // fail/abort unless the caller wants failures ignored
                        throw e;
                    }
                    // else, keep trying...
                }
            }
        }

        @Override
        public void applyChange(final ContactCommand cc) throws RetryableSyncFailedException {
            try {
                // All operations generated for one command go to the contacts authority in a
                // single applyBatch call.
                ContentProviderResult[] results = mResolver.applyBatch(ContactsContract.AUTHORITY, cc.generate());

                for (ContentProviderResult result : results) {
                    // A result carries a count for updates and deletes or a uri for inserts, so
                    // only the one that is set is logged.
                    if (result.count != null) {
                        Log.d(TAG, "apply: count=" + result.count);
                    } else {
                        Log.d(TAG, "apply: uri=" + result.uri);
                    }
                }

            } catch (RemoteException e) {
                // Remote failures and rejected operations are both reported as retryable, so
                // callers cannot tell them apart.
                throw new RetryableSyncFailedException(e);
            } catch (OperationApplicationException e) {
                throw new RetryableSyncFailedException(e);
            }
        }
    }

    /*
     * Inner interface defining a simple way to apply operations to the local device content store.
     * 
     * This can be overridden by implementors who wish to do some smarter batch/parallel methods of working with data...
     */
    public interface LocalDatabaseWriter {
        public void applyChangeList(final List<ContactCommand> changeList, boolean ignoreFailures) throws RetryableSyncFailedException;

        public void applyChange(final ContactCommand cc) throws RetryableSyncFailedException;
    }
}
