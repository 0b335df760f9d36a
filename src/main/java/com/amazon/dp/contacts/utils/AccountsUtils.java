package com.amazon.dp.contacts.utils;

import android.accounts.Account;
import android.content.Context;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;

/**
 * Utils for getting the account infomration
 */
public class AccountsUtils {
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

}
