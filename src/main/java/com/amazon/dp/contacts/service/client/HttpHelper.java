package com.amazon.dp.contacts.service.client;

import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.srr.SingleRequestResponseManager;
import amazon.communication.srr.SrrRequest;
import com.amazon.dp.contacts.utils.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Helper for communication with the DPCon service.
 */
public class HttpHelper
{
    private static final String GZIP_ENCODING = "gzip";

    /**
     * Sends a {@link HttpRequestBase} to the remote endpoint.
     * @param httpRequest request to be sent.
     * @param dpconEndpoint {@link EndpointIdentity} object identifying the remote endpoint
     * @param srrManager {@link SingleRequestResponseManager} object used to send the request
     * @return A {@link HttpResponseInfo} object containing the status code and the content.
     */
    public static HttpResponseInfo sendRequest(final HttpRequestBase httpRequest,
            final EndpointIdentity dpconEndpoint,
            final SingleRequestResponseManager srrManager) throws IllegalArgumentException,
        IllegalStateException, IOException, IllegalAccessException, TimeoutException,
        RequestFailedException
    {
        final SrrRequest srrRequest = new SrrRequest.Builder().setEndpointIdentity(dpconEndpoint)
                .setRequest(httpRequest).build();
        // Blocks until the response arrives or the call throws.
        final HttpResponse response = srrManager.makeRequestSync(srrRequest);

        final HttpEntity entity = response.getEntity();
        // A reply with no body, such as 204 No Content, has no entity.
        if (entity == null)
        {
            return new HttpResponseInfo(response.getStatusLine().getStatusCode(), "");
        }
        // Check if response is in GZIP format
        InputStream is;
        final Header contentEncoding = entity.getContentEncoding();
        // Only an exact "gzip" header value is decompressed. Any other encoding is read as is.
        if (contentEncoding != null && GZIP_ENCODING.equals(contentEncoding.getValue()))
        {
            is = new GZIPInputStream(entity.getContent());
        }
        else
        {
            is = entity.getContent();
        }
        // Read the response content
        final StringBuilder content = new StringBuilder();
        try
        {
            // No charset is given, so bytes are decoded with the platform default charset.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // readLine drops line terminators, so lines are joined with nothing between them. For
            // example, a body of "a\nb" becomes "ab".
            String line = reader.readLine();
            while (line != null)
            {
                content.append(line);
                line = reader.readLine();
            }
            return new HttpResponseInfo(response.getStatusLine().getStatusCode(),
                    content.toString());
        }
        finally
        {
            // Runs even if reading fails. Closing the stream releases the entity content, and the
            // reader needs no separate close.
            is.close();
        }
    }

    /**
     * Compresses the UTF-8 bytes of a string with GZIP.
     * @param body input string for the gzip.
     * @return gzip compressed body bytes.
     * @throws java.io.IOException in case of a problem while compressing
     */
    public static byte[] gzipCompress(final String body) throws IOException
    {
        ByteArrayOutputStream byteArrayOutputStream = null;
        GZIPOutputStream gzip = null;
        try
        {
            // The string length is only an initial size hint. The buffer grows as needed.
            byteArrayOutputStream = new ByteArrayOutputStream(body.length());
            gzip = new GZIPOutputStream(byteArrayOutputStream);
            gzip.write(body.getBytes(Constants.UTF8));
            // The stream must be closed before toByteArray so the gzip trailer is written. The
            // second close in finally then has no further effect.
            gzip.close();
            return byteArrayOutputStream.toByteArray();
        }
        finally
        {
            try
            {
                if (gzip != null)
                {
                    gzip.close();
                }
            }
            finally
            {
                if (byteArrayOutputStream != null)
                {
                    // Closing a ByteArrayOutputStream has no effect, so this only keeps the
                    // cleanup pattern uniform.
                    byteArrayOutputStream.close();
                }
            }
        }
    }
}
