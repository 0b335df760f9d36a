package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Stand-in for the sign-in library's account manager over Android's AccountManager: the signed-in
 * user is the first account of type com.amazon.account, and its name is the directed id.
 */
public class MAPAccountManager {
    public static final String ACCOUNT_TYPE = "com.amazon.account";

    private final Context mContext;

    public MAPAccountManager(Context context) {
        mContext = context;
    }

    /** The signed-in user's directed id, or null when nobody is signed in. */
    public String getAccount() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0].name;
    }
}
