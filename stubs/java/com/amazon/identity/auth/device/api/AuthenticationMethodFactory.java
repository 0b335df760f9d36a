package com.amazon.identity.auth.device.api;

import android.content.Context;

/**
 * Stand-in for the sign-in library's factory of authentication methods.
 */
public class AuthenticationMethodFactory {
    public AuthenticationMethodFactory(Context context, String directedId) {
    }

    public AuthenticationMethod newAuthenticationMethod(AuthenticationType type) {
        return new AuthenticationMethod();
    }
}
