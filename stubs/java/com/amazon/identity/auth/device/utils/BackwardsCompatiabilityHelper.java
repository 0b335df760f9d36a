package com.amazon.identity.auth.device.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.identity.auth.device.api.MAPAccountManager;

/**
 * Stand-in for the sign-in library's helper: finds the com.amazon.account account whose name is
 * the directed id.
 */
public class BackwardsCompatiabilityHelper {
    public static Account getAccountWithDirectedId(Context context, String directedId) {
        for (Account account : AccountManager.get(context)
                .getAccountsByType(MAPAccountManager.ACCOUNT_TYPE)) {
            if (account.name.equals(directedId)) {
                return account;
            }
        }
        return null;
    }
}
