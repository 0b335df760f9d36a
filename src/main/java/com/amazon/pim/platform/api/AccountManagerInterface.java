package com.amazon.pim.platform.api;

import android.accounts.Account;
import android.content.Context;

/**
 * Generic Amazon Account Manager interface.
 */
public interface AccountManagerInterface {
    /**
     * Gets the Amazon Account present on the device,
     * or returns null if the Account is not present.
     * @param context
     * @return The Amazon account, or null if none is present
     */
    Account getAmazonAccount(Context context);

    /**
     * Return whether an Amazon account is present.
     * @param context
     * @return true if the account is present, false otherwise
     */
    boolean hasAmazonAccount(Context context);


    /**
     * Gets the authenticator ID for the current Market Authenticator
     * @param context
     * @param account the Amazon account on the device
     * @return Returns the Amazon Authenticator's account ID, or empty String
     */
    String getAmazonAccountIdentifier(Context context, Account account);

    /**
     * Gets the PFM associated with the Amazon account on the device.
     * @param context
     * @return Returns the device's PFM associated with the Amazon Account or null if no Amazon account found
     */
    String getAmazonAccountPFM(Context context);
}
