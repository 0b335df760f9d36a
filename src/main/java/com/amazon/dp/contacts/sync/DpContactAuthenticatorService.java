/*
 * Runs the bound service that gives the account framework its authenticator for this app's
 * contacts account type. onCreate builds one Authenticator, and onBind hands out its binder. Every
 * authenticator operation either throws UnsupportedOperationException or returns null, so no
 * request through this service can create an account, confirm credentials or issue a token.
 */
package com.amazon.dp.contacts.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the app's contacts account type. The app adds its accounts itself and they
 * hold no credentials, so the authenticator offers no operations.
 */
public class DpContactAuthenticatorService extends Service {

    /**
     * Set in onCreate, which Android runs before onBind, so onBind never sees it null.
     */
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the binder of the same Authenticator instance.
        return mAuthenticator.getIBinder();
    }

    /**
     * Shares no state with the service; it only keeps the context that is passed to the base
     * class.
     */
    private static class Authenticator extends AbstractAccountAuthenticator {
        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            // Returns null instead of throwing, so an add-account request gets back no Bundle and
            // no account is created here.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            // Like addAccount, this returns null and performs no credential check.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
