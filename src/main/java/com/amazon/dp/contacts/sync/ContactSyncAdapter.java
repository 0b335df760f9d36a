package com.amazon.dp.contacts.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.dcp.metrics.CrashDetectionHelper;
import com.amazon.device.messaging.ADM;
import com.amazon.dp.contacts.exceptions.OptimisticLockException;
import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.dp.contacts.service.client.DpConServiceClient;
import com.amazon.dp.contacts.utils.AccountsUtils;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.dp.contacts.utils.Constants;
import com.amazon.dp.contacts.utils.ArcusSettingsHelper;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.kor.demo.lib.DemoManager;

import java.util.List;
import java.util.Random;

/**
 * A SyncAdapter that synchronizes the contacts of the Amazon contacts account with the cloud.
 */
public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {

    protected static final String TAG = ContactSyncAdapter.class.getName();
    private static final String METRICS_TAG = ContactSyncAdapter.class.getSimpleName();

    protected final Context mContext;
    private boolean mAdmRegistered = false;
    /**
     * Written by onSyncCanceled on another thread and read between sync steps in onPerformSync,
     * hence volatile.
     */
    private volatile boolean mSyncCancelled;
    /**
     * Holds the client of the running sync so onSyncCanceled can forward the cancellation to it;
     * read on that other thread, hence volatile.
     */
    private volatile DpConServiceClient mCurrentDpConServiceClient;

    public ContactSyncAdapter(Context context) {
        // Passing true enables autoInitialize, so initialization requests mark the account
        // syncable rather than running a full sync.
        super(context, true);
        mContext = context;
        String packageName = context.getPackageName();
        CrashDetectionHelper.setUpCrashDetection(context);
        Log.d(TAG, "Crash detector initialized for package name " + packageName);
        Log.v(TAG, "Creating a contact sync adapter.");
    }

    /**
     * Updates the sync interval of this sync adapter. The extras of the first periodic sync are reused,
     * or empty extras if there is none. In addition it removes any extra periodic syncs after
     * the first.
     *
     * @param account  the account associated with the sync adapter
     * @param authority  the authority associated with the sync adapter
     */
    protected void updateSyncInterval(final Account account, final String authority) {
        final List<PeriodicSync> syncs = getPeriodicSyncs(account, authority);

        final Bundle syncExtras;
        // Reusing the first sync's extras gives the same account, authority and extras key.
        // addPeriodicSync then changes that sync's period instead of adding a second one.
        if (syncs.size() > 0) {
            final PeriodicSync sync = syncs.get(0);
            syncExtras = sync.extras;
        } else {
            Log.d(TAG, "no periodic syncs found");
            syncExtras = new Bundle();
        }

        final int syncPeriod = generateRandomSyncPeriod();
        Log.d(TAG, "changing sync period to: " + syncPeriod);
        addPeriodicSync(account, syncExtras, authority, syncPeriod);

        // now remove the other syncs
        for (int i = 1; i < syncs.size(); i++) {
            final PeriodicSync sync = syncs.get(i);
            ContentResolver.removePeriodicSync(account, authority, sync.extras);
        }
    }

    /**
     * Full Sync Operation:
     *
     * ADM registration check, then local deletes and local updates are sent to the server,
     * then remote changes are fetched and applied locally (skipped for syncs initiated by
     * local changes unless the local data turned out to be stale).
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {

        Log.d(TAG, "onPerformSync: Start, account=" + account.toString() + ", authority=" + authority);
        final DemoManager demoManager = new DemoManager(mContext);
        // In demo mode nothing else runs: no initial sync check and no metrics.
        if (demoManager.isDemo()) {
            // Device is in Demo Mode, intercept sync
            Log.d(TAG, "Sync Intercepted, Device is in Demo Mode");
            return;
        }
        // Generate the Auth Method we need
        AuthenticationMethod authMethod = generateAuthMethod();
        // Must run before updateSyncInterval, because it sets mAdmRegistered, which
        // generateRandomSyncPeriod reads to pick the interval.
        checkAdmRegistration(account, authMethod);
        updateSyncInterval(account, authority);
        boolean recordSyncSuccess = true;

        // Precedence is upload, then manual, then ADM. Anything else, including missing extras,
        // counts as periodic.
        Constants.SyncReason syncReason = Constants.SyncReason.PERIODIC_SYNC;
        if (extras != null) {
            final boolean uploadOnlySync = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
            if (uploadOnlySync) {
                // Upload sync initiated by local change
                Log.d(TAG, "Sync initiated by local changes");
                syncReason = Constants.SyncReason.LOCAL_CHANGE_INITIATED_SYNC;
            } else {
                if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false)) {
                    // Manually triggered sync
                    Log.d(TAG, "Sync initiated manually");
                    syncReason = Constants.SyncReason.MANUAL_SYNC;
                } else {
                    // A missing SYNC_INITIATOR extra reads as "" and so never matches.
                    if (Constants.ADM.equals(extras.getString(Constants.SYNC_INITIATOR, ""))) {
                        // We will treat this as an ADM initiated sync
                        Log.d(TAG, "Sync initiated by ADM message");
                        syncReason = Constants.SyncReason.ADM_INITIATED_SYNC;
                    }
                }
            }
        } else {
            // Without extras this is treated as a periodic sync
            Log.d(TAG, "Must be periodic sync");
            syncReason = Constants.SyncReason.PERIODIC_SYNC;
        }

        final long performSyncStartTimeNs = System.nanoTime();
        try {
            final long startTimeNs = System.nanoTime();
            mCurrentDpConServiceClient = buildDpConServiceClient();
            mCurrentDpConServiceClient.setSyncReason(syncReason);
            // A cancelled sync returns here, but the finally block still runs. It counts as a
            // success unless an earlier step had already failed.
            if (mSyncCancelled) {return;}
            try {
                // A failed delete is recorded but does not stop local updates or the remote fetch.
                mCurrentDpConServiceClient.sendLocalDeletes(account, authMethod);
            } catch (SyncFailedException e) {
                recordSyncSuccess = false;
                AmazonMetricsUtil.recordIncrementByOne(METRICS_TAG, AmazonMetricsUtil.SEND_LOCAL_DELETE_FAILURE_COUNT);
                AmazonMetricsUtil.recordException(TAG, e);
                AmazonMetricsUtil.recordPerformSyncFailure(TAG);
                Log.e(TAG, "SendLocalDeletes Top-Level Sync Failed Handler", e);
            }
            if (mSyncCancelled) {return;}
            boolean forceRemoteContactFetch = false;
            try {
                mCurrentDpConServiceClient.sendLocalUpdates(account, authMethod);
            } catch (SyncFailedException e) {
                recordSyncSuccess = false;
                AmazonMetricsUtil.recordIncrementByOne(METRICS_TAG, AmazonMetricsUtil.SEND_LOCAL_UPDATES_FAILURE_COUNT);
                AmazonMetricsUtil.recordException(TAG, e);
                AmazonMetricsUtil.recordPerformSyncFailure(TAG);
                Log.e(TAG, "SendLocalUpdates Top-Level Sync Failed Handler", e);
            } catch (OptimisticLockException e) {
                // Local data is stale, so remote changes must be fetched even if
                // local changes were the trigger for the sync
                Log.d(TAG, "OptimisticLockException received during sendLocalUpdates, local data must be stale.");
                // Forces the remote fetch below even for a local-change sync.
                forceRemoteContactFetch = true;
            }
            if (mSyncCancelled) {return;}
            // Syncs started by a local change are upload only, unless the updates hit an
            // optimistic lock.
            if (syncReason != Constants.SyncReason.LOCAL_CHANGE_INITIATED_SYNC || forceRemoteContactFetch) {
                Log.d(TAG, "Get remote changes");
                final ContentProviderClient cpClient = mContext.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
                try {
                    mCurrentDpConServiceClient.getRemoteChangesAndApplyLocally(cpClient, account, authMethod);
                    // The sync reason metric is only recorded when the fetch succeeds.
                    AmazonMetricsUtil.recordContactsSyncReason(METRICS_TAG, syncReason);
                } catch (SyncFailedException e) {
                    recordSyncSuccess = false;
                    AmazonMetricsUtil.recordIncrementByOne(METRICS_TAG, AmazonMetricsUtil.REMOTE_TO_LOCAL_SYNC_FAILURE_COUNT);
                    AmazonMetricsUtil.recordException(TAG, e);
                    AmazonMetricsUtil.recordPerformSyncFailure(TAG);
                    Log.e(TAG, "GetRemote Top-Level Sync Failed Handler", e);
                } finally {
                    // Released in finally so the provider client is freed even when the fetch
                    // fails.
                    cpClient.release();
                }
            }
            mCurrentDpConServiceClient = null;
            AmazonMetricsUtil.recordSyncTime(TAG, startTimeNs);
        } catch (Throwable t) {
            recordSyncSuccess = false;
            AmazonMetricsUtil.recordException(TAG, t);
            AmazonMetricsUtil.recordPerformSyncFailure(TAG);
            Log.e(TAG, "Top-Level Unexpected Exception handler", t);
        } finally {
            // Runs after success, failure and cancellation alike; only demo mode skips it.
            initialSyncCheck(account);
            Log.d(TAG, "onPerformSync: Finish");
            // Cleared so a cancellation of this sync does not stop the next one.
            mSyncCancelled = false;
            if (recordSyncSuccess) {
                AmazonMetricsUtil.recordIncrementByOne(METRICS_TAG, AmazonMetricsUtil.CONTACTS_SYNC_SUCCESS_COUNT);
            } else {
                AmazonMetricsUtil.recordIncrementByOne(METRICS_TAG, AmazonMetricsUtil.CONTACTS_SYNC_FAILURE_COUNT);
            }
            AmazonMetricsUtil.recordTotalSyncTime(TAG, performSyncStartTimeNs);
        }
    }

    /**
     * Checks the registration of ADM and if required sends its registration id
     * to the server to associate the registration id with the account.
     *
     */
    protected void checkAdmRegistration(Account account, AuthenticationMethod authMethod) {
        // Reset on every sync so an earlier true cannot select the ADM interval when ADM is now
        // disabled or unsupported.
        mAdmRegistered = false;
        if(!ArcusSettingsHelper.admEnabled(mContext)) {
            Log.w(TAG, "ADM disabled per remote setting.");
            return;
        }

        final ADM adm = getADMInstance();

        if (!adm.isSupported()) {
            AmazonMetricsUtil.recordIncrementByOne(METRICS_TAG, "AdmNotSupportedOnDevice");
            Log.w(TAG, "ADM is not supported on the device");
            return;
        }

        final String admRegistrationId = adm.getRegistrationId();
        if (admRegistrationId != null) {
            Log.d(TAG, "ADM registration id = " + admRegistrationId);
            mAdmRegistered = true;

            final String savedADMRegistrationId = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                    Constants.SAVED_ADM_REGISTRATION_ID, "");
            Log.d(TAG, "Saved ADM registration id = " + savedADMRegistrationId);
            // The id is sent to the server when none was saved or when it changed since it was
            // saved.
            if (TextUtils.isEmpty(savedADMRegistrationId) || !admRegistrationId.equals(savedADMRegistrationId)) {
                Log.d(TAG, "Save registrationId to the server");
                DpConServiceClient dpConServiceClient = buildDpConServiceClient();
                dpConServiceClient.saveAdmRegistrationId(admRegistrationId, account, authMethod);
            }
        } else {
            Log.w(TAG, "ADM not registered, calling startRegister");
            // mAdmRegistered stays false, so this sync still schedules the non-ADM interval.
            adm.startRegister();
        }
    }

    /**
     * The method gives access to the current ADM instance. ADM class methods can be mocked using this method.
     */
    public ADM getADMInstance() {
        // Returns a new instance on every call, so tests can override it.
        return new ADM(mContext);
    }

    /**
     * Creates an Auth Method for Sync use with the currently active directed id
     * @return An AuthenticationMethod for the currently active directed id
     */
    protected AuthenticationMethod generateAuthMethod() {
        String currentDirectedId = getCurrentDirectedId();
        return new AuthenticationMethodFactory(mContext, currentDirectedId).newAuthenticationMethod(AuthenticationType.ADPAuthenticator);
    }

    public String getCurrentDirectedId() {
        return AccountsUtils.getActiveDirectedId(mContext);
    }

    /**
     * Checks the "first_sync_done" column in Accounts Db to see if it's a first sync or not, if it is then
     * issue an intent also write to Db so next sync it won't get triggered.
     */
    private void initialSyncCheck(Account account) {
        Cursor cursor = null;
        int firstSyncDone = 0;
        try {
            Uri accountUri = Uri.parse(Constants.ACCOUNTS_URI);
            String[] args = new String[] { account.type, account.name };
            cursor = mContext.getContentResolver().query(accountUri, new String[] { Constants.ACCOUNTS_FIRST_SYNC_DONE},
                    Constants.ACCOUNTS_SELECTION, args, null);
            // With no matching row firstSyncDone stays 0, and the sync is treated as the first
            // one.
            if (cursor!= null && cursor.moveToFirst()) {
                firstSyncDone = cursor.getInt(0);
                Log.d(TAG, "Retrieved from account table: first_sync_done=" + firstSyncDone
                        + " for account name:" + account.name + "; type:" + account.type);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The service starts before the flag is written. If the update matches no row (resp 0), it
        // starts again on the next sync.
        if (0 == firstSyncDone) {
            // Start the first sync service and mark the first sync as done
            Intent intent = new Intent(Constants.FIRST_SYNC_INTENT);
            mContext.startService(intent);
            Log.d(TAG, "Start sending initial sync intent to contacts provider");

            ContentValues values = new ContentValues();
            values.put(Constants.ACCOUNTS_FIRST_SYNC_DONE, 1);
            int resp = mContext.getContentResolver().update(Uri.parse(Constants.ACCOUNTS_URI), values,
                    Constants.ACCOUNTS_SELECTION,
                    new String[] {account.type, account.name});
            Log.d(TAG, "Account table updated with resp:" + resp);
        } else {
            Log.d(TAG, "Not initial sync");
        }
    }

    /**
     * Depending on if ADM has been registered or not the sync interval will be
     * adjusted to the next sync interval. If ADM is registered the ADM default
     * sync interval is used, otherwise the default sync interval.
     *
     * @return the next sync period
     */
    private int generateRandomSyncPeriod() {
        // set seconds till next sync based off of ADM registration status
        final int secondsTillNextSync;
        if (mAdmRegistered) {
            secondsTillNextSync = ArcusSettingsHelper.admDefaultSyncIntervalSec(mContext);
        } else {
            secondsTillNextSync = ArcusSettingsHelper.defaultSyncIntervalSec(mContext);
        }

        // add/subtract a 20% variation of the sync period for desired load dampening
        final int variation = (int) (secondsTillNextSync * Constants.SYNC_DELTA_MULTIPLIER);
        final int minPeriod = secondsTillNextSync - variation;
        final int maxPeriod = secondsTillNextSync + variation;

        // now generate a number between the two
        final Random r = new Random();
        // The bound is max - min + 1 so that maxPeriod itself can be picked.
        return r.nextInt(maxPeriod - minPeriod + 1) + minPeriod;
    }

    /**
     * Build the DpConServiceClient, this method makes sure the DpConServiceClient is mockable
     * @return A DpConServiceClient object
     */
    protected DpConServiceClient buildDpConServiceClient() {
        // Overridable so tests can supply their own client.
        return new DpConServiceClient(mContext);
    }

    protected List<PeriodicSync> getPeriodicSyncs(Account account, String authority) {
        return ContentResolver.getPeriodicSyncs(account, authority);
    }

    /**
     * syncPeriod is in seconds, as addPeriodicSync expects.
     */
    protected void addPeriodicSync(Account account, Bundle syncExtras, String authority, long syncPeriod) {
        ContentResolver.addPeriodicSync(account, authority, syncExtras, syncPeriod);
    }

    /** {@inheritDoc} */
    @Override
    public void onSyncCanceled() {
        Log.d(TAG, "Cancelling sync");
        // Set before notifying the client, so onPerformSync also stops at its next check if the
        // client call returns early.
        mSyncCancelled = true;
        DpConServiceClient serviceClient = mCurrentDpConServiceClient;
        if (serviceClient != null) {
            serviceClient.onSyncCancelled();
        }
    }
}
