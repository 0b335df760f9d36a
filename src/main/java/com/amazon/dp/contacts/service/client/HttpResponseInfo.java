/*
 * Pairs an HTTP status code with its response body text; both are set once by the constructor and
 * only read afterwards.
 */
package com.amazon.dp.contacts.service.client;

public class HttpResponseInfo {

    private int mStatusCode;
    private String mResponse;

    /**
     * Stores both values without checking them, so a null response is kept as null.
     */
    public HttpResponseInfo(int statusCode, String response) {
        mStatusCode = statusCode;
        mResponse = response;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getResponse() {
        return mResponse;
    }

}
