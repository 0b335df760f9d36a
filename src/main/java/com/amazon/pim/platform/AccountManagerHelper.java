/*
 * Answers account lookups for AccountManagerInterface by passing each call on to the account
 * manager library. One shared instance is handed out through getInstance, and it holds no state of
 * its own.
 */
package com.amazon.pim.platform;

import android.accounts.Account;
import android.content.Context;

import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.pim.platform.api.AccountManagerInterface;

/**
 * Implementation of AccountManagerInterface
 */
public class AccountManagerHelper implements AccountManagerInterface {

    private static final AccountManagerInterface sInstance = new AccountManagerHelper();

    public static final AccountManagerInterface getInstance() {
        return sInstance;
    }

    @Override
    public boolean hasAmazonAccount(Context context) {
        // A static check, so no manager instance is built for it.
        return AmazonAccountManager.hasAmazonAccount(context);
    }

    @Override
    public Account getAmazonAccount(Context context) {
        // Each call builds a new account manager from the given context, so nothing from an
        // earlier context is kept between calls.
        AmazonAccountManager amazonAccountManager = new AmazonAccountManager(context);
        return amazonAccountManager.getAmazonAccount();
    }

    @Override
    public String getAmazonAccountPFM(Context context) {
        AmazonAccountManager amazonAccountManager = new AmazonAccountManager(context);
        return amazonAccountManager.getAmazonAccountPFM();
    }

    @Override
    public String getAmazonAccountIdentifier(Context context, Account account) {
        AmazonAccountManager amazonAccountManager = new AmazonAccountManager(context);
        return amazonAccountManager.getAccountIdentifer(account);
    }

}
