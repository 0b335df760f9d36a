package com.amazon.identity.auth.device.api;

import org.apache.http.client.methods.HttpPut;

/**
 * Stand-in for the sign-in library's authenticated request: a plain Apache HttpPut.
 */
public class AuthenticatedHttpPut extends HttpPut {
    public AuthenticatedHttpPut(String url, AuthenticationMethod auth) {
        super(url);
    }
}
