/*
 * Decides whether an account is primary from its role metadata, and picks the first primary
 * account from an array.
 */
package com.amazon.dp.contacts.utils;

import android.accounts.Account;

import com.amazon.dcp.sso.AmazonAccountManager;

public class AccountsUtil {
    private static final String CHILD_ROLE = "ChildRole";

    public static boolean isPrimary(Account account, AmazonAccountManager amazonAccountManager) {
        String role = amazonAccountManager.getCustomAccountMetadata(account,
                "com.amazon.dcp.sso.property.account.extratokens.com.amazon.dcp.sso.property.account.ROLE");
        // Any role other than the child role counts as primary, including a null role.
        return !CHILD_ROLE.equals(role);
    }
    
    public static Account getPrimaryAccount(Account[] accounts, AmazonAccountManager amazonAccountManager) {
        Account primaryAccount = null;
        for (Account account : accounts) {
            if (isPrimary(account, amazonAccountManager)) {
                primaryAccount = account;
                break;
            }
        }
        // Null when the array is empty or every account has the child role.
        return primaryAccount;        
    }
}
