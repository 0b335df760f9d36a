/*
 * Supplies a fixed PROD domain and the active account's PFM, which it reads from the customer
 * attribute store. The constructor and every getCurrentPFM call run resetPFM. resetPFM resolves
 * the active directed id, requests its "PFM" attribute with no options and waits for the result.
 * mCurrentPFM is the only mutable state: each lookup overwrites it, and it stays null whenever the
 * lookup throws.
 */
package com.amazon.dp.contacts.configuration;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.amazon.dp.contacts.utils.AccountsUtils;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;

import java.util.EnumSet;
import java.util.concurrent.ExecutionException;

/**
 * A ContactsLocalizer that retrieves information from the CustomerAttributeStore
 * in order to determine the correct Platform Facing Marketplace to use.
 *
 */
public class AccountManagerBasedLocalizer implements ContactsLocalizer {

    private static final String TAG = "AccountManagerBasedLocalizer";

    /**
     * The only domain this class returns; the constructor copies it into mDomain, and nothing
     * changes it afterwards.
     */
    public static final ContactsConfiguration.Domain DEFAULT_DOMAIN = ContactsConfiguration.Domain.PROD;

    // PFM of the active account; refreshed on every getCurrentPFM() call.
    private String mCurrentPFM;
    private Context mContext;

    private final ContactsConfiguration.Domain mDomain;

    /**
     * Instantiate an AccountManagerBasedLocalizer.
     * @param context The context to use.
     */
    public AccountManagerBasedLocalizer(Context context) {
        mContext = context;
        mDomain = DEFAULT_DOMAIN;
        resetPFM();
    }

    private void resetPFM() {
        CustomerAttributeStore cas = CustomerAttributeStore.getInstance(mContext);
        String directedId = AccountsUtils.getActiveDirectedId(mContext);

        MAPFuture<Bundle> future = cas.getAttribute(
                directedId,
                "PFM",
                null,
                EnumSet.noneOf(CustomerAttributeStore.GetAttributeOptions.class));
        // Cleared before waiting so that a failed lookup yields null instead of the previous
        // account's PFM.
        mCurrentPFM = null;
        try {
            // get() blocks the calling thread, including the constructor, until the store answers;
            // each catch below only logs the exception.
            Bundle bundle = future.get();
            mCurrentPFM = CustomerAttributeStore.getValueOrAttributeDefault(bundle);
        } catch (MAPCallbackErrorException e) {
            Log.e(TAG, "Exception when getting PFM: ", e);
        } catch (InterruptedException e) {
            Log.e(TAG, "Exception when getting PFM: ", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Exception when getting PFM: ", e);
        }
    }

    @Override
    public ContactsConfiguration.Domain getCurrentDomain() {
        return mDomain;
    }

    @Override
    public String getCurrentPFM() {
        resetPFM();
        return mCurrentPFM;
    }
}
