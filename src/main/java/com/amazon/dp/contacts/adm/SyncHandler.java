/*
 * Turns ADM push messages into contacts sync requests and saves the device's ADM registration id
 * with the contacts service. initiateSync avoids stacking syncs: if an ADM sync is already
 * pending, or a sync is running for the active account, it schedules another attempt after the
 * pending-sync wait interval instead of syncing now. The protected lookup and factory methods
 * supply the receiver, service client, account, auth method and interval, so a subclass can
 * replace any of them.
 */
package com.amazon.dp.contacts.adm;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;
import android.util.Log;

import com.amazon.dp.contacts.service.client.DpConServiceClient;
import com.amazon.dp.contacts.utils.AccountsUtils;
import com.amazon.dp.contacts.utils.BundleUtils;
import com.amazon.dp.contacts.utils.Constants;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;

/**
 * Commands that interact with the service to perform background syncs in response to ADM messages.
 */
public class SyncHandler {

    private static final String TAG = SyncHandler.class.getName();

    private Context mContext;

    public SyncHandler(Context context) {
        mContext = context;
    }

    /**
     * Decide whether to sync now or to reschedule for later.
     */
    public void initiateSync() {
        Log.d(TAG, "initiateSync");

        ADMPendingSyncReceiver admPendingSyncReceiver = getAdmPendingSyncReceiver();
        // The pending check runs first, so an active sync is only looked at when nothing is
        // pending; both cases reschedule with the same delay.
        if (admPendingSyncReceiver.isSyncPending(mContext)) {
            Log.d(TAG, "ADM sync is pending, reschedule after "
                    + getWaitForSyncDupesInterval() + " ms");
            admPendingSyncReceiver.scheduleSync(mContext, getWaitForSyncDupesInterval());
        } else if (isSyncActive(getPrimaryAccount())) {
            Log.d(TAG, "Sync is active, schedule a sync after "
                    + getWaitForSyncDupesInterval() + " ms");
            admPendingSyncReceiver.scheduleSync(mContext, getWaitForSyncDupesInterval());
        } else {
            syncNow();
        }
    }

    /**
     * Triggers an immediate sync.
     */
    public void syncNow() {
        Log.d(TAG, "syncNow");

        // The extras bundle carries the pair SYNC_INITIATOR to ADM, marking where the request came
        // from for whatever reads the sync extras.
        ContentResolver.requestSync(getPrimaryAccount(),
                ContactsContract.AUTHORITY,
                BundleUtils.createBundleForPair(Constants.SYNC_INITIATOR, Constants.ADM));
    }

    /**
     * Saves the registration id on the server.
     *
     * @param registrationId assigned by ADM service
     */
    public void saveAdmRegistrationId(String registrationId) {
        Log.d(TAG, "saveAdmRegistrationId");

        // Each call builds a new service client and a fresh authentication method for the
        // currently active account.
        buildDpConServiceClient().saveAdmRegistrationId(
                registrationId,
                getPrimaryAccount(),
                getAuthMethod());
    }

    protected Account getPrimaryAccount() {
        return AccountsUtils.getActiveAmazonContactsAccount(mContext);
    }

    /**
     * Builds an ADP-type authentication method tied to the directed id that AccountsUtils reports
     * as active.
     */
    protected AuthenticationMethod getAuthMethod() {
        String directedId = AccountsUtils.getActiveDirectedId(mContext);
        AuthenticationMethodFactory factory =
                new AuthenticationMethodFactory(mContext, directedId);
        return factory.newAuthenticationMethod(AuthenticationType.ADPAuthenticator);
    }

    protected boolean isSyncActive(Account account) {
        return ContentResolver.isSyncActive(account, ContactsContract.AUTHORITY);
    }

    /**
     * Returns a new receiver on every call; being protected, a subclass can substitute its own.
     */
    protected ADMPendingSyncReceiver getAdmPendingSyncReceiver() {
        return new ADMPendingSyncReceiver();
    }

    protected DpConServiceClient buildDpConServiceClient() {
        return new DpConServiceClient(mContext);
    }

    protected int getWaitForSyncDupesInterval() {
        return Constants.PENDING_SYNC_WAIT_INTERVAL;
    }

}
