package com.amazon.dp.contacts.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;
import android.util.Log;

import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.device.messaging.ADM;
import com.amazon.dp.contacts.R;
import com.amazon.dp.contacts.metrics.MetricsConstant;
import com.amazon.dp.contacts.metrics.MetricsLogger;
import com.amazon.dp.contacts.metrics.dataHolder.countDataHolder.UserActionCountMetricEventDataHolder;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;

/**
 * Utils for getting the account infomration
 */
public class AccountsUtils {
    private static final String TAG = AccountsUtils.class.getSimpleName();

    /** The type of the app's own contacts account. */
    public static final String AMAZON_CONTACTS_ACCOUNT_TYPE = "com.amazon.dp.contacts";

    /** The type of the signed-in user's account. */
    public static final String LEGACY_AMAZON_ACCOUNT_TYPE = "com.amazon.account";

    /**
     * Return the authenticated account
     */
    public static Account getActiveAccount(final Context context) {
        // The account is resolved from the same directed ID that getActiveDirectedId returns, so
        // the two always refer to one login.
        String directedId = getActiveDirectedId(context);
        return BackwardsCompatiabilityHelper.getAccountWithDirectedId(context, directedId);
    }

    /**
     * Return the logged in user's directed ID
     */
    public static String getActiveDirectedId(final Context context) {
        // A new account manager is built on every call.
        return new MAPAccountManager(context).getAccount();
    }

    /**
     * Whether a user is signed in on the device.
     */
    public static boolean isDeviceRegistered(final Context context) {
        return getActiveDirectedId(context) != null;
    }

    /**
     * Return the app's contacts account, or null when there is none
     */
    public static Account getActiveAmazonContactsAccount(final Context context) {
        final Account[] accounts =
                AccountManager.get(context).getAccountsByType(AMAZON_CONTACTS_ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0];
    }

    /**
     * Adds the app's contacts account and returns it
     */
    public static Account createAmazonContactsAccount(final Context context) {
        final Account account = new Account(context.getString(R.string.amazon_account_name),
                AMAZON_CONTACTS_ACCOUNT_TYPE);
        if (AccountManager.get(context).addAccountExplicitly(account, null, null)) {
            MetricsLogger.recordMetrics(new UserActionCountMetricEventDataHolder.Builder(
                    MetricsConstant.UserActionCountMetrics.AMAZON_CONTACTS_ACCOUNT_CREATED).build());
        }
        return account;
    }

    /**
     * Return the app's contacts account, created first when there is none
     */
    public static Account createIfNoActiveAmazonContactsAccount(final Context context) {
        final Account account = getActiveAmazonContactsAccount(context);
        return account != null ? account : createAmazonContactsAccount(context);
    }

    /**
     * Removes the app's contacts account, if there is one
     */
    public static void deleteAmazonContactsAccount(final Context context) {
        final Account account = getActiveAmazonContactsAccount(context);
        if (account != null) {
            AccountManager.get(context).removeAccount(account, null, null);
            MetricsLogger.recordMetrics(new UserActionCountMetricEventDataHolder.Builder(
                    MetricsConstant.UserActionCountMetrics.AMAZON_CONTACTS_ACCOUNT_DELETED).build());
        }
    }

    /**
     * Return the signed-in user's primary account, or null when nobody is signed in
     */
    public static Account getLegacyAmazonAccount(final Context context) {
        return AccountsUtil.getPrimaryAccount(
                AccountManager.get(context).getAccountsByType(LEGACY_AMAZON_ACCOUNT_TYPE),
                new AmazonAccountManager(context));
    }

    /**
     * Starts ADM registration when no registration id is present yet
     */
    public static void registerAdm(final Context context) {
        // register with ADM if no registration id is present yet
        ADM adm = new ADM(context);
        // Registration starts only when no id exists yet, so repeated account-added broadcasts
        // do not register again.
        if (adm.getRegistrationId() == null) {
            Log.d(TAG, "Starting ADM registration..");
            adm.startRegister();
        }
    }

    /**
     * Sets whether the account syncs contacts (0 off, above 0 on), and syncs them automatically
     * when it does
     */
    public static void setSyncStatus(final Account account, final int syncStatus) {
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, syncStatus);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, syncStatus > 0);
        MetricsLogger.recordMetrics(new UserActionCountMetricEventDataHolder.Builder(
                MetricsConstant.UserActionCountMetrics.AMAZON_CONTACTS_SYNC_STATUS_CHANGED).build());
    }
}
