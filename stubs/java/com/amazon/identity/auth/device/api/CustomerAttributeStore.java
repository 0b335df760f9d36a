package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;

import java.util.EnumSet;

/**
 * Stand-in for the sign-in library's attribute store: an attribute is the user data of the
 * signed-in user's account under the attribute's name.
 */
public class CustomerAttributeStore {
    public static final String KEY_VALUE = "value_key";

    public enum GetAttributeOptions {
        ForceRefresh
    }

    private final Context mContext;

    private CustomerAttributeStore(Context context) {
        mContext = context;
    }

    public static CustomerAttributeStore getInstance(Context context) {
        return new CustomerAttributeStore(context);
    }

    public MAPFuture<Bundle> getAttribute(final String directedId, final String key,
            final Object callback, final EnumSet<GetAttributeOptions> options) {
        return new MAPFuture<Bundle>() {
            @Override
            public Bundle get() throws MAPCallbackErrorException {
                Account account =
                        BackwardsCompatiabilityHelper.getAccountWithDirectedId(mContext, directedId);
                Bundle result = new Bundle();
                if (account == null) {
                    throw new MAPCallbackErrorException(result);
                }
                result.putString(KEY_VALUE,
                        android.accounts.AccountManager.get(mContext).getUserData(account, key));
                return result;
            }
        };
    }

    public static String getValueOrAttributeDefault(Bundle bundle) {
        return bundle == null ? null : bundle.getString(KEY_VALUE);
    }
}
