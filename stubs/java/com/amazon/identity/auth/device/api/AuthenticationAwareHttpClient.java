package com.amazon.identity.auth.device.api;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Stand-in for the sign-in library's HTTP client: a plain Apache client that sends requests for
 * the code's fixed endpoints (https://*.example/) to the base URL that the system property
 * {@link #BASE_URL_PROPERTY} names, so no run calls the fixed hosts.
 */
@SuppressWarnings("deprecation")
public class AuthenticationAwareHttpClient extends DefaultHttpClient {
    public static final String BASE_URL_PROPERTY = "contacts.service.url";

    @Override
    public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
        String url = request.getURI().toString();
        String base = System.getProperty(BASE_URL_PROPERTY);
        // Unlike the library's client, a matching request goes to the base URL, with one slash,
        // plus the path after the host.
        if (base != null && request instanceof HttpRequestBase
                && url.matches("https://[^/]*\\.example/.*")) {
            ((HttpRequestBase) request).setURI(URI.create(
                    base.replaceAll("/*$", "/") + url.replaceFirst("https://[^/]*/", "")));
        }
        return super.execute(request);
    }
}
