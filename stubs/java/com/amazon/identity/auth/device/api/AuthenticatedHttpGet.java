package com.amazon.identity.auth.device.api;

import org.apache.http.client.methods.HttpGet;

/**
 * Stand-in for the sign-in library's authenticated request: a plain Apache HttpGet.
 */
public class AuthenticatedHttpGet extends HttpGet {
    public AuthenticatedHttpGet(String url, AuthenticationMethod auth) {
        super(url);
    }
}
