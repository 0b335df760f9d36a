/*
 * Stores a pair of sync tokens, a continuation token and an update token, in the contacts
 * provider's sync-state storage for one account. StoredToken encodes the pair as UTF-8
 * "first#second". getFromStorage reads and decodes it, and saveToDb encodes and inserts it. Empty
 * tokens are held as the text "null" and handed back to callers as "".
 */
package com.amazon.dp.contacts.utils;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.SyncStateContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;

import java.io.UnsupportedEncodingException;

public class StorageHelper {
    private static final String TAG = StorageHelper.class.getSimpleName();
    private static final String DELIMITER = "#";

    private StorageHelper() {
    }

    public static class StoredToken extends Pair<String, String> {
        /**
         * This placeholder stands in for empty or null tokens, so the encoded form always has text
         * on both sides of the delimiter.
         */
        public static final String EMPTY_TOKEN = "null";

        public static StoredToken getFromStorage(ContentProviderClient provider,
                                                 Account account) throws RetryableSyncFailedException {
            final byte[] storableToken;
            try {
                storableToken = SyncStateContract.Helpers.get(provider,
                        ContactsContract.SyncState.CONTENT_URI, account);
            } catch (RemoteException e) {
                throw new RetryableSyncFailedException(e);
            }

            // When nothing has been stored, the result is null rather than a token pair with empty
            // values.
            if (storableToken == null || storableToken.length == 0) {
                // Very first time sync
                return null;
            }

            return convertFromStorableForm(storableToken);
        }

        private byte[] convertToStorableForm() throws UnsupportedEncodingException {
            // For example, the pair ("null", "u1") is encoded as the bytes of "null#u1".
            return (first + DELIMITER + second).getBytes("UTF-8");
        }

        private static StoredToken convertFromStorableForm(byte[] storableToken)
                throws RetryableSyncFailedException {
            try {
                final String string = new String(storableToken, "UTF-8");
                if (TextUtils.isEmpty(string)) {
                    return new StoredToken(EMPTY_TOKEN, EMPTY_TOKEN);
                } else if (!string.contains(DELIMITER)) {
                    return new StoredToken(EMPTY_TOKEN, string);
                } else {
                    // "c1#u1" splits into ("c1", "u1"). "a#b#c" yields three parts, and "c1#"
                    // yields one part because split drops trailing empty strings; both cases fall
                    // back to a pair of empty tokens.
                    String tokens[] = string.split(DELIMITER);
                    if (tokens.length != 2) {
                        Log.w(TAG, "unexpected number of tokens:" + TextUtils.join(",", tokens));
                        return new StoredToken(EMPTY_TOKEN, EMPTY_TOKEN);
                    }

                    return new StoredToken(tokens[0], tokens[1]);
                }
            } catch (UnsupportedEncodingException e) {
                throw new RetryableSyncFailedException(e);
            }
        }

        /**
         * TextUtils.isEmpty covers both null and "", so either one becomes "null". This keeps the
         * encoded form splittable into two parts.
         */
        public StoredToken(String continuationToken, String updateToken) {
            super(TextUtils.isEmpty(continuationToken) ? EMPTY_TOKEN : continuationToken
                    , TextUtils.isEmpty(updateToken) ? EMPTY_TOKEN : updateToken);
        }

        public String getContinuationToken() {
            return EMPTY_TOKEN.equals(first) ? "" : first;
        }

        public String getUpdateToken() {
            return EMPTY_TOKEN.equals(second) ? "" : second;
        }

        public byte[] toStorableForm() throws UnsupportedEncodingException {
            return convertToStorableForm();
        }

        public void saveToDb(ContentProviderClient providerClient, Account account)
                throws UnsupportedEncodingException, RemoteException {
            final byte[] storableToken = convertToStorableForm();
            SyncStateContract.Helpers.insert(providerClient,
                    ContactsContract.SyncState
                            .CONTENT_URI, account, storableToken);
        }
    }
}
