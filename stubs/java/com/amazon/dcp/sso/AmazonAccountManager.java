package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Stand-in for the sign-in library's account manager: an account's metadata is its user data in
 * Android's AccountManager.
 */
public class AmazonAccountManager {
    private final Context mContext;

    public AmazonAccountManager(Context context) {
        mContext = context;
    }

    public String getCustomAccountMetadata(Account account, String key) {
        return AccountManager.get(mContext).getUserData(account, key);
    }
}
