/*
 * Executes HTTP requests for sync and turns both transport failures and status codes into the sync
 * exception types. It also provides gzip compression for strings. sendRequest delegates to
 * sendRequestToService, which runs the request, decompresses gzip bodies and reads the body into a
 * string. sendRequest then checks the status in a fixed order to decide whether the failure is
 * retryable, a lock conflict, ignorable or permanent.
 */
package com.amazon.dp.contacts.utils;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;

import android.text.TextUtils;

import com.amazon.dp.contacts.exceptions.IgnorableSyncFailedException;
import com.amazon.dp.contacts.exceptions.OptimisticLockException;
import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;
import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.dp.contacts.service.client.HttpResponseInfo;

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
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    protected static final String TAG = HttpHelper.class.getSimpleName();
    private static final String GZIP_ENCODING = "gzip";
    private static final int REQUEST_TIMEOUT_MS = 30000;

    private static final String INPUT_FORMAT_ERROR_MSG = "InputFormatError";

    /**
     * Errors from bad state, bad arguments, access or missing credentials become permanent
     * SyncFailedException. I/O errors, timeouts and request failures become
     * RetryableSyncFailedException.
     */
    public static HttpResponseInfo sendRequest(HttpRequestBase method,
                                               HttpClient httpClient) throws SyncFailedException,
            RetryableSyncFailedException, OptimisticLockException, IgnorableSyncFailedException {
        HttpResponseInfo responseInfo;
        try {
            responseInfo = sendRequestToService(
                    method, httpClient);
        } catch (IllegalStateException e) {
            throw new SyncFailedException(e);
        } catch (IllegalAccessException e) {
            throw new SyncFailedException(e);
        } catch (IllegalArgumentException e) {
            throw new SyncFailedException(e);
        } catch (MissingCredentialsException e) {
            throw new SyncFailedException(e);
        } catch (IOException e) {
            throw new RetryableSyncFailedException(e);
        } catch (TimeoutException e) {
            throw new RetryableSyncFailedException(e);
        } catch (RequestFailedException e) {
            throw new RetryableSyncFailedException(e);
        }

        // 401 and 403 are treated as retryable, not permanent, and are checked before the other
        // status rules.
        if (responseInfo.getStatusCode() == HttpStatus.SC_FORBIDDEN
                || responseInfo.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            throw new RetryableSyncFailedException("HttpRequest failed with status: "
                    + responseInfo.getStatusCode());
        }

        if (responseInfo.getStatusCode() == HttpStatus.SC_CONFLICT) {
            throw new OptimisticLockException("Optimistic concurrency exception");
        }
        // Any status of 500 or above, such as 503, is retryable.
        if (responseInfo.getStatusCode() >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            throw new RetryableSyncFailedException("HttpRequest failed with status: "
                    + responseInfo.getStatusCode());
        }

        // A 400 is ignorable only when the body is JSON whose "message" is exactly
        // "InputFormatError". Any other 400 reaches the final check below and becomes a
        // SyncFailedException.
        if (responseInfo.getStatusCode() == HttpStatus.SC_BAD_REQUEST &&
                hasInputFormatError(responseInfo)) {
            throw new IgnorableSyncFailedException("HttpRequest failed with input format error");
        }

        // Only exactly 200 succeeds. A 204 or 201, for example, passes every earlier check and
        // still ends here as a SyncFailedException.
        if (responseInfo.getStatusCode() != HttpStatus.SC_OK) {
            throw new SyncFailedException("HttpRequest failed with status: "
                    + responseInfo.getStatusCode());
        }

        return responseInfo;
    }

    // We check if the response has InputFormatError in Json structure
    private static boolean hasInputFormatError(HttpResponseInfo response) {
        try {
            JSONObject responseJson = new JSONObject(response.getResponse());
            // getString throws JSONException when "message" is absent, and an empty or non-JSON
            // body also throws. Both cases end in false.
            String message = responseJson.getString("message");
            if ( !TextUtils.isEmpty(message) && message.equals(INPUT_FORMAT_ERROR_MSG)) {
                return true;
            }
        } catch (JSONException e) {
            // Error parsing json, fall through with no input format error
        }
        return false;
    }

    public static HttpResponseInfo sendRequestToService(
            HttpRequestBase httpRequest,
            HttpClient httpClient)
            throws IllegalArgumentException, IllegalStateException, IOException,
            IllegalAccessException, TimeoutException, RequestFailedException,
            MissingCredentialsException {
        final HttpResponse response = httpClient.execute(httpRequest);
        HttpEntity entity = response.getEntity();
        // A reply with no body, such as 204 No Content, has no entity.
        if (entity == null) {
            return new HttpResponseInfo(response.getStatusLine().getStatusCode(), "");
        }
        InputStream gzipStream;

        // The comparison is exact and case-sensitive, so a body whose encoding value is "GZIP" is
        // read without decompression.
        final Header encodingHeader = entity.getContentEncoding();
        if (encodingHeader != null && GZIP_ENCODING.equals(encodingHeader.getValue())) {
            gzipStream = new GZIPInputStream(entity.getContent());
        } else {
            gzipStream = entity.getContent();
        }

        final StringBuilder responseContents = new StringBuilder();
        try {
            // The reader decodes with the platform default charset. readLine drops line
            // terminators, so the lines are joined with nothing between them: a body "a\nb"
            // becomes "ab".
            final BufferedReader reader = new BufferedReader(new InputStreamReader(gzipStream));
            String line;
            while ((line = reader.readLine()) != null) {
                responseContents.append(line);
            }
        } finally {
            // Closing in finally releases the entity stream even when reading throws.
            gzipStream.close();
        }
        return new HttpResponseInfo(response.getStatusLine().getStatusCode(),
                responseContents.toString());
    }


    public static byte[] gzipCompress(final String rawJson) throws IOException {
        GZIPOutputStream gzipOutputStream = null;
        ByteArrayOutputStream out = null;
        byte[] output;
        try {
            // The string length is only an initial capacity; the buffer grows as compressed bytes
            // are written.
            out = new ByteArrayOutputStream(rawJson.length());
            try {
                gzipOutputStream = new GZIPOutputStream(out);
                gzipOutputStream.write(rawJson.getBytes(Constants.UTF8));
                // Closing writes the gzip trailer, so it must happen before toByteArray. Taking
                // the bytes earlier would give an incomplete gzip stream.
                gzipOutputStream.close();
                output = out.toByteArray();
            } finally {
                if (gzipOutputStream != null) {
                    gzipOutputStream.close();
                }
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return output;
    }

}
