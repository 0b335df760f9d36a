package com.amazon.identity.auth.device.api;

import org.apache.http.client.methods.HttpDelete;

/**
 * Stand-in for the sign-in library's authenticated request: a plain Apache HttpDelete.
 */
public class AuthenticatedHttpDelete extends HttpDelete {
    public AuthenticatedHttpDelete(String url, AuthenticationMethod auth) {
        super(url);
    }
}
