/*
 * Registers a device's ADM registration id with the contacts service by sending an authenticated
 * HTTP PUT to the endpoint plus the ADM resource path plus "/" plus the id. sendRequest drives the
 * exchange: it calls sendRequestInternal up to two times and sorts each outcome by status code or
 * exception type into success, retry or stop. The instance holds only the values passed to the
 * constructor, so sendRequest can be called repeatedly with the same target.
 */
package com.amazon.dp.contacts.service.operations;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;

import android.util.Log;

import com.amazon.dp.contacts.configuration.ContactsConfiguration;
import com.amazon.dp.contacts.service.client.HttpResponseInfo;
import com.amazon.dp.contacts.utils.HttpHelper;
import com.amazon.identity.auth.device.api.AuthenticatedHttpPut;
import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;

public class SaveADMRegistrationIdOperation {

    private static final String TAG = SaveADMRegistrationIdOperation.class.getName();

    private String mDpConEndpoint;

    private HttpClient mClient;

    private String mAdmRegistrationId;

    private AuthenticationMethod mAuth;

    public SaveADMRegistrationIdOperation(final HttpClient client,
                                          final AuthenticationMethod auth,
                                          final String dpConEndpoint,
                                          final String admRegistrationId) {
        mDpConEndpoint = dpConEndpoint;
        mClient = client;
        mAdmRegistrationId = admRegistrationId;
        mAuth = auth;
    }

    /**
     * Returns true only when a response came back with 200 or 409; every other path ends with done
     * still false, including running out of the two attempts.
     */
    public boolean sendRequest() {
        HttpResponseInfo response;
        int status, i;
        boolean done = false;

        // Two attempts at most, with no delay between them. For example, a 503 then a 200 returns
        // true, while two 503s return false.
        for (i = 0; i < 2; ++i) {
            try {
                response = sendRequestInternal();
                if (response != null) {
                    status = response.getStatusCode();
                    if (status == HttpStatus.SC_OK) {
                        Log.d(TAG, "HttpRequest succeeded");
                        done = true;
                        break;
                    } else if (status == HttpStatus.SC_CONFLICT) {
                        Log.w(TAG, "HttpRequest failed with status: " + status);
                        // A 409 conflict is logged as a failure but still counts as done, so the
                        // caller sees true.
                        done = true;
                        break;
                    } else if ((status == HttpStatus.SC_FORBIDDEN) ||
                               (status == HttpStatus.SC_UNAUTHORIZED)) {
                        // 401 and 403 do not break, so the loop makes its second attempt.
                        Log.e(TAG, "HttpRequest failed with status: " + status);
                    } else if (status >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        Log.e(TAG, "HttpRequest failed with status: " + status);
                    } else {
                        Log.e(TAG, "HttpRequest failed with status: " + status);
                        // Any other non-5xx status, such as 404, stops at once and returns false.
                        break;
                    }
                } else {
                    Log.e(TAG, "Fatal error, NULL http response");
                    break;
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } catch (TimeoutException e) {
                Log.e(TAG, e.getMessage());
            } catch (RequestFailedException e) {
                Log.e(TAG, e.getMessage());
            } catch (Exception e) {
                // Exceptions other than IOException, TimeoutException and RequestFailedException,
                // such as MissingCredentialsException or IllegalAccessException, end the loop
                // without a retry.
                Log.e(TAG, e.getMessage());
                break;
            }
        }

        return done;
    }

    protected HttpResponseInfo sendRequestInternal() throws MissingCredentialsException,
                                                   TimeoutException,
                                                   RequestFailedException,
                                                   IllegalAccessException,
                                                   IOException {
        @SuppressWarnings("deprecation")
        HttpPut httpRequest = null;
        HttpResponseInfo response = null;
        // The endpoint must already end where the resource path should join, because the pieces
        // are appended with no separator between them.
        StringBuilder url = new StringBuilder(mDpConEndpoint);

        // setup request
        url.append(ContactsConfiguration.getRegisterWithAdmResourcePath());
        url.append("/");
        url.append(mAdmRegistrationId);
        httpRequest = new AuthenticatedHttpPut(url.toString(), mAuth);

        if (httpRequest != null) {
            response = HttpHelper.sendRequestToService(httpRequest, mClient);
        } else {
            Log.e(TAG, "Fatal error, NULL http request");
        }

        return response;
    }
}
