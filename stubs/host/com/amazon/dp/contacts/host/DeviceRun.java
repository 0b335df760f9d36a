/*
 * Does all its work in one JUnit test. The service is closed by try-with-resources, and the base
 * URL property is cleared in finally even when a step throws. Syncs run only when the app has
 * created an account of type com.amazon.dp.contacts and made it syncable. The syncs the app
 * requested itself are replayed as many times as Robolectric counted them, each run given the same
 * syncExtras bundle.
 */
package com.amazon.dp.contacts.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.amazon.identity.auth.device.api.AuthenticationAwareHttpClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device run (README's start): plays Android's part around the app and no more. It starts the
 * contacts web service stand-in on a free loopback port, seeded from the JSON file the system
 * property service.contacts names (the service's response form), points contacts.service.url at
 * it, registers the contacts provider stand-in, signs a user in (a com.amazon.account account) and
 * delivers BOOT_COMPLETED, waiting for the jobs it enqueues. Then it inserts the contacts of the
 * JSON file device.contacts names ({"contacts":[[data row, ..], ..]}, a data row being
 * ContactsContract.Data columns) into the app's contacts account as the Contacts app would, runs
 * through DpContactSyncService's binder the syncs Android's sync manager runs then, and prints the
 * device's raw contacts with their data and the service's contacts. Run as a test (its name matches no default surefire include):
 * mvn -q test -Dtest=DeviceRun -Dsurefire.failIfNoSpecifiedTests=false
 * -Dservice.contacts=stubs/host/service-contacts.json -Ddevice.contacts=stubs/host/device-contacts.json
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ContentResolver resolver = app.getContentResolver();
        try (ContactsWebService service = ContactsWebService.start()) {
            if (System.getProperty("service.contacts") != null) {
                service.seed(read("service.contacts"));
            }
            System.setProperty(AuthenticationAwareHttpClient.BASE_URL_PROPERTY, service.getBaseUrl());
            ContactsProviderStub.install();
            AccountManager.get(app).addAccountExplicitly(
                    new Account("amzn1.account.DEVICE_USER", "com.amazon.account"), null, null);
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            ShadowRunningJobScheduler.awaitJobs();

            final Account[] accounts = AccountManager.get(app).getAccountsByType("com.amazon.dp.contacts");
            final Account account = accounts.length == 0 ? null : accounts[0];
            final List<Bundle> syncs = new ArrayList<Bundle>();
            // Sync turned on for an account: the sync manager syncs it.
            if (account != null && ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)) {
                syncs.add(new Bundle());
            }
            if (account != null && System.getProperty("device.contacts") != null) {
                final JSONArray contacts = new JSONObject(read("device.contacts")).getJSONArray("contacts");
                for (int i = 0; i < contacts.length(); i++) {
                    final ContentValues raw = new ContentValues();
                    raw.put(RawContacts.ACCOUNT_NAME, account.name);
                    raw.put(RawContacts.ACCOUNT_TYPE, account.type);
                    final long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
                    final JSONArray rows = contacts.getJSONArray(i);
                    for (int j = 0; j < rows.length(); j++) {
                        final ContentValues values = new ContentValues();
                        values.put(Data.RAW_CONTACT_ID, id);
                        for (Iterator<String> keys = rows.getJSONObject(j).keys(); keys.hasNext();) {
                            final String key = keys.next();
                            values.put(key, rows.getJSONObject(j).getString(key));
                        }
                        resolver.insert(Data.CONTENT_URI, values);
                    }
                }
                // The provider's change notification: an upload sync (supportsUploading).
                final Bundle upload = new Bundle();
                upload.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
                syncs.add(upload);
            }
            if (account != null && ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) > 0) {
                for (Bundle extras : syncs) {
                    SyncManagerStub.sync(account, extras);
                }
                // Then the syncs the app requested, each with its extras.
                final ShadowContentResolver.Status status =
                        ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, true);
                for (int done = 0; done < status.syncRequests; done++) {
                    SyncManagerStub.sync(account, status.syncExtras);
                }
            }

            System.out.println("Device raw contacts (sync1 = server id, sync2 = version):");
            try (Cursor c = resolver.query(RawContacts.CONTENT_URI, null, null, null, RawContacts._ID)) {
                while (c.moveToNext()) {
                    System.out.println(columns(c));
                    try (Cursor d = resolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + " = ?",
                            new String[] { c.getString(c.getColumnIndex(RawContacts._ID)) }, Data._ID)) {
                        while (d.moveToNext()) {
                            System.out.println("    " + columns(d));
                        }
                    }
                }
            }
            System.out.println("Service contacts:");
            System.out.println(service.contacts().toString(2));
        } finally {
            System.clearProperty(AuthenticationAwareHttpClient.BASE_URL_PROPERTY);
        }
    }

    private static String read(String property) throws Exception {
        return new String(Files.readAllBytes(Paths.get(System.getProperty(property))),
                StandardCharsets.UTF_8);
    }

    /** The row's columns that hold a value; a blob by its size. */
    private static String columns(Cursor c) {
        final StringBuilder row = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (c.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                row.append(c.getColumnName(i)).append("=<").append(c.getBlob(i).length).append(" bytes> ");
            } else if (!c.isNull(i)) {
                row.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
            }
        }
        return row.toString().trim();
    }
}
