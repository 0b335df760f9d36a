/*
 * Opens authenticated connections through AuthenticatedURLConnection and wraps any IOException in
 * a SyncFailedException.
 */
package com.amazon.dp.contacts.utils;

import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Wrapper class to create connection objects
 */
public class HttpConnectionImpl implements HttpConnection {
    /**
     * Holds the connection from the last successful call. A failed call leaves it unchanged.
     */
    private HttpURLConnection conn;
    public HttpConnectionImpl() {
        conn = null;
    }

    @Override
    public HttpURLConnection createConnection(
        URL url, AuthenticationMethod authenticationMethod) throws SyncFailedException {
        try {
            conn = AuthenticatedURLConnection
                .openConnection(url, authenticationMethod);
        } catch (final IOException e) {
            // Callers therefore need to handle only SyncFailedException when a connection fails to
            // open.
            throw new SyncFailedException(e);
        }
        return conn;
    }

}
