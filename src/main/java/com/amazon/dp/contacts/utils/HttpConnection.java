/*
 * Hides the opening of an authenticated HTTP connection behind one method, so callers can swap in
 * another implementation.
 */
package com.amazon.dp.contacts.utils;

import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Interface to wrap AuthenticatedURLConnection.openConnection
 */
public interface HttpConnection {
    /**
     * Open failures are reported as SyncFailedException.
     */
    public HttpURLConnection createConnection(
        URL url, AuthenticationMethod authenticationMethod) throws SyncFailedException;
}
