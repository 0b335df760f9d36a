/*
 * Tests the delete-all and backup-off intent services, and the connectivity handling that retries
 * pending work, under Robolectric against a local fake contacts service. setUp installs the
 * provider stub, adds the user account, starts the service with two contacts and points the
 * contacts.service.url property at it. run() starts a handler through a ServiceController and
 * polls until it stops itself, returning the result code its receiver got. The connectivity tests
 * instead write keys into the default SharedPreferences, broadcast a network change and read back
 * which sync was requested for the user account.
 */
package com.amazon.dp.contacts.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.amazon.dp.contacts.host.ContactsProviderStub;
import com.amazon.dp.contacts.host.ContactsWebService;
import com.amazon.dp.contacts.syncCommandSource.BackupOffHandler;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeleteAllJobsTest {
    private static final String AUTHORITY = ContactsContract.AUTHORITY;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Always present; the contacts account is added only by tests that need it, and its absence
     * makes DeleteAllContactsHandler send nothing.
     */
    private final Account user = new Account("amzn1.account.USER", "com.amazon.account");
    private final Account contacts = new Account("Contacts", "com.amazon.dp.contacts");
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ContactsWebService service;

    @Before
    public void setUp() throws Exception {
        ContactsProviderStub.install();
        shadowOf(AccountManager.get(app)).addAccount(user);
        service = ContactsWebService.start();
        System.setProperty("contacts.service.url", service.getBaseUrl());
        service.addContact(new JSONObject().put("firstName", "Ann"));
        service.addContact(new JSONObject().put("firstName", "Bob"));
    }

    @After
    public void tearDown() {
        service.close();
        System.clearProperty("contacts.service.url");
    }

    /** Starts the service with an intent and waits for its worker; the code received, else -1. */
    private int run(Class<? extends IntentService> type, boolean withReceiver) throws Exception {
        // -1 remains when no receiver is passed or nothing is reported, so callers can tell that
        // apart from codes 0 and 1.
        final AtomicInteger code = new AtomicInteger(-1);
        final Intent intent = new Intent(app, type);
        if (withReceiver) {
            // With a null handler the result is delivered on the sending thread, and the atomic
            // makes it visible to this polling thread.
            intent.putExtra("receiver", new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    code.set(resultCode);
                }
            });
        }
        ServiceController<?> controller =
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Polls up to 250 times at 20 ms, about five seconds, for the stopSelf the IntentService
        // makes after its work.
        for (int i = 0; i < 250 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        // Fails rather than returning a code from a worker that never finished.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        return code.get();
    }

    @Test
    public void deleteAllContactsDeletesContactsOnServiceAndReportsSuccess() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(contacts);
        // 0 is the success code, and both service contacts are gone.
        assertEquals(0, run(DeleteAllContactsHandler.class, true));
        assertEquals(0, service.contacts().length());
    }

    @Test
    public void deleteAllContactsRunsWithoutReceiverAndReportsFailures() throws Exception {
        // Without the contacts account nothing is sent.
        assertEquals(1, run(DeleteAllContactsHandler.class, true));
        assertEquals(2, service.contacts().length());

        shadowOf(AccountManager.get(app)).addAccount(contacts);
        // Without a receiver nothing is reported, yet every contact on the service is deleted.
        assertEquals(-1, run(DeleteAllContactsHandler.class, false));
        assertEquals(0, service.contacts().length());

        service.close();
        // With the service closed the request fails and reports 1.
        assertEquals(1, run(DeleteAllContactsHandler.class, true));
    }

    @Test
    public void backupOffDeletesUsersContactsOnServiceAndMarksLocalOnesForUpload() throws Exception {
        // Inserts and queries as the sync adapter, so the DIRTY value read back comes from the
        // handler, not from this insert.
        final Uri uri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        final ContentValues local = new ContentValues();
        local.put(RawContacts.ACCOUNT_NAME, user.name);
        local.put(RawContacts.ACCOUNT_TYPE, user.type);
        // Server id 1 marks the row as already synced before backup is turned off.
        local.put(RawContacts.SYNC1, "1");
        app.getContentResolver().insert(uri, local);

        assertEquals(0, run(BackupOffHandler.class, true));

        assertEquals(0, service.contacts().length());
        try (Cursor c = app.getContentResolver().query(uri,
                new String[] {RawContacts.SYNC1, RawContacts.DIRTY}, null, null, null)) {
            c.moveToFirst();
            // The server id becomes "-1" and the row is dirty, so the local contact stands marked
            // for upload.
            assertEquals("-1", c.getString(0));
            assertEquals(1, c.getInt(1));
        }
    }

    @Test
    public void backupOffRunsWithoutReceiverAndReportsFailure() throws Exception {
        // Without a receiver the handler still empties the service and reports nothing.
        assertEquals(-1, run(BackupOffHandler.class, false));
        assertEquals(0, service.contacts().length());

        service.close();
        assertEquals(1, run(BackupOffHandler.class, true));
    }

    /** Sets the active network (wifi or mobile, connected or not) and broadcasts the change. */
    private void connectivityChange(int type, boolean connected) {
        // Builds the info for the requested network, connected or disconnected in both detailed
        // and simple state.
        final NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Wifi is reset to disconnected first, so a mobile change never sits beside stale wifi
        // state; when the type is wifi, the next line overwrites it.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(type, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receiver's main-looper work before the test reads the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The extras of the last sync requested for the user since the previous call, else null. */
    private Bundle requested() {
        // The count is reset after reading, so each call reports only syncs requested since the
        // previous call.
        final ShadowContentResolver.Status status = ShadowContentResolver.getStatus(user, AUTHORITY, true);
        final Bundle extras = status.syncRequests > 0 ? status.syncExtras : null;
        status.syncRequests = 0;
        return extras;
    }

    private boolean stored() {
        // Either key means a stored sync request is still waiting for a suitable network.
        return prefs.contains("FULL_SYNC_KEY") || prefs.contains("LIMITED_SYNC_KEY");
    }

    @Test
    public void connectivityChangeRetriesPendingDeleteAll() {
        // A pending delete-all state that a connectivity change should retry.
        prefs.edit().putString(BackupOffHandler.PENDING_DELETE_ALL_CONTACTS_STATE_KEY,
                "syncOffDeleteContacts").commit();
        connectivityChange(ConnectivityManager.TYPE_MOBILE, true);
        // A connected network retries it, with syncOff set to the retry state.
        assertEquals("syncOffRetryNoNetwork", requested().getString("syncOff"));
    }

    @Test
    public void connectivityChangeRetriesOnlyWhenConnectedAndNoSyncRuns() {
        prefs.edit().putString(BackupOffHandler.PENDING_DELETE_ALL_CONTACTS_STATE_KEY,
                "syncOffKeepContacts").commit();
        connectivityChange(ConnectivityManager.TYPE_MOBILE, false);
        // A disconnected network retries nothing.
        assertNull(requested());

        // Robolectric counts a requested sync as running.
        ShadowContentResolver.getStatus(user, AUTHORITY, true).syncRequests = 1;
        connectivityChange(ConnectivityManager.TYPE_MOBILE, true);
        // With a sync already counted as running, no second request is made and the count stays 1.
        assertEquals(1, ShadowContentResolver.getStatus(user, AUTHORITY).syncRequests);
    }

    @Test
    public void connectivityChangeSendsStoredSyncRequests() {
        connectivityChange(ConnectivityManager.TYPE_WIFI, true);
        assertNull(requested());

        // A stored full sync waits for wifi: mobile neither requests it nor clears it.
        prefs.edit().putString("FULL_SYNC_KEY", "FULL_SYNC_REQUESTED").commit();
        connectivityChange(ConnectivityManager.TYPE_MOBILE, true);
        assertNull(requested());
        assertTrue(stored());
        connectivityChange(ConnectivityManager.TYPE_WIFI, true);
        // On wifi it is requested with empty extras and the stored key is removed.
        assertTrue(requested().isEmpty());
        assertFalse(stored());

        prefs.edit().putString("LIMITED_SYNC_KEY", "LIMITED_SYNC_REQUESTED").commit();
        // A stored limited sync also goes out on wifi with empty extras.
        connectivityChange(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(requested().isEmpty());
        assertFalse(stored());

        prefs.edit().putString("LIMITED_SYNC_KEY", "LIMITED_SYNC_REQUESTED").commit();
        connectivityChange(ConnectivityManager.TYPE_MOBILE, true);
        // On mobile the limited sync is requested with its key in the extras, and the stored key
        // is cleared.
        assertEquals("LIMITED_SYNC_REQUESTED", requested().getString("LIMITED_SYNC_KEY"));
        assertFalse(stored());
    }
}
