/*
 * Exercises the contacts sync adapter end to end under Robolectric: each test seeds a local fake
 * web service, runs syncs for the sync account through SyncManagerStub, then reads back raw
 * contacts, data rows, sync state, periodic syncs and Metrics log lines through the content
 * resolver. setUp must run in its order: start the service, point the HTTP client's base URL at
 * it, install the provider stub, add the user account, broadcast boot completion, then wait for
 * the jobs that follow. Helpers build service contacts as JSON and flatten local rows into
 * strings, so one assertion can compare a whole table. tearDown clears system properties and the
 * static adapter so no state carries into the next test.
 */
package com.amazon.dp.contacts.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.SyncStateContract;

import com.amazon.device.messaging.ADM;
import com.amazon.dp.contacts.commands.UpdateUpdateTokenCommand;
import com.amazon.dp.contacts.host.ContactsProviderStub;
import com.amazon.dp.contacts.host.ContactsWebService;
import com.amazon.dp.contacts.host.ShadowRunningJobScheduler;
import com.amazon.dp.contacts.host.SyncManagerStub;
import com.amazon.identity.auth.device.api.AuthenticationAwareHttpClient;
import com.amazon.kor.demo.lib.DemoManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncJobsTest {
    private static final String AUTHORITY = ContactsContract.AUTHORITY;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * The account every sync in this class runs for, and whose sync state the first test reads
     * back.
     */
    private final Account contacts = new Account("Contacts", "com.amazon.dp.contacts");
    private ContactsWebService service;

    @Before
    public void setUp() throws Exception {
        // A fresh service per test; its URL goes into the system property before any sync, and
        // close() in tearDown stops it.
        service = ContactsWebService.start();
        System.setProperty(AuthenticationAwareHttpClient.BASE_URL_PROPERTY, service.getBaseUrl());
        ContactsProviderStub.install();
        // The user account is added before the boot broadcast, so whatever runs on boot already
        // sees it.
        shadowOf(AccountManager.get(app)).addAccount(new Account("amzn1.account.USER", "com.amazon.account"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Blocks until jobs started by the boot broadcast finish, so no test races them.
        ShadowRunningJobScheduler.awaitJobs();
    }

    @After
    public void tearDown() {
        service.close();
        System.clearProperty(AuthenticationAwareHttpClient.BASE_URL_PROPERTY);
        // Cleared here too, so a test that fails before clearing the demo flag itself does not
        // leave later tests in demo mode.
        System.clearProperty(DemoManager.DEMO_PROPERTY);
        // The service keeps one adapter per process; each test is a new process.
        ReflectionHelpers.setStaticField(DpContactSyncService.class, "sSyncAdapter", null);
    }

    /**
     * Builds a service contact with the attribute keys the sync reads; list attributes such as
     * Phone are JSON text holding an array of JSON strings, not nested objects.
     */
    private static JSONObject person(String first, String last, String phone) throws Exception {
        return new JSONObject().put("First Name", first).put("Last Name", last)
                .put("Display Name", first + " " + last)
                .put("Phone", list(new JSONObject().put("PhoneNumber", phone).put("Type", "MOBILE")));
    }

    /**
     * Each item goes in by toString(), so objects become strings inside the array and the array is
     * returned as text; list("x") yields ["x"].
     */
    private static String list(Object... items) {
        final JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(item.toString());
        }
        return array.toString();
    }

    /**
     * Turns flags into sync extras: "ADM" sets SYNC_INITIATOR to ADM, and any other name becomes a
     * true boolean extra of that name; no flags gives an empty bundle.
     */
    private void sync(String... flags) throws Exception {
        final Bundle extras = new Bundle();
        for (String flag : flags) {
            if (flag.equals("ADM")) {
                extras.putString("SYNC_INITIATOR", "ADM");
            } else {
                extras.putBoolean(flag, true);
            }
        }
        // The assertions right after each call rely on the sync having finished when this returns.
        SyncManagerStub.sync(contacts, extras);
    }

    /** The account's raw contacts, in _id order: "server id|version|dirty|display name". */
    private List<String> rows() {
        final List<String> rows = new ArrayList<String>();
        // SYNC1 holds the server id and SYNC2 the version; ordering by _ID keeps insertion order,
        // so contacts stored first are listed first.
        try (Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.SYNC1,
                RawContacts.SYNC2, RawContacts.DIRTY, RawContacts.DISPLAY_NAME_PRIMARY },
                null, null, RawContacts._ID)) {
            while (c.moveToNext()) {
                // For example, "1|2|0|Ada Lovelace" means server id 1, version 2, not dirty.
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getString(3));
            }
        }
        return rows;
    }

    /** The local id of the raw contact with the server id. */
    private String id(String serverId) {
        // Returns null when no raw contact carries that server id, which the cancel test uses to
        // show a contact was never fetched.
        try (Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.SYNC1 + " = ?", new String[] { serverId }, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A data column of the raw contact with the server id, for the mimetype. */
    private String value(String serverId, String mimetype, String column) {
        try (Cursor c = resolver.query(Data.CONTENT_URI, new String[] { column }, Data.MIMETYPE
                + " = ? AND " + Data.RAW_CONTACT_ID + " = ?", new String[] { mimetype, id(serverId) }, null)) {
            // Blob columns such as the photo's data15 are rebuilt into a String from their bytes,
            // so one helper compares text and binary columns; only the first matching row is read.
            return c.moveToFirst() ? (c.getType(0) == Cursor.FIELD_TYPE_BLOB
                    ? new String(c.getBlob(0)) : c.getString(0)) : null;
        }
    }

    /** Changes a phone number as the Contacts app would. */
    private void editPhone(String serverId, String phone) {
        final ContentValues values = new ContentValues();
        values.put(Phone.NUMBER, phone);
        // Updates without the sync-adapter flag on the URI, as an app would; later rows with dirty
        // 1 show that the provider then marks the contact for upload.
        resolver.update(Data.CONTENT_URI, values, Data.MIMETYPE + " = ? AND " + Data.RAW_CONTACT_ID
                + " = ?", new String[] { Phone.CONTENT_ITEM_TYPE, id(serverId) });
    }

    private int metric(String name) {
        int n = 0;
        // Counts Metrics-tagged log lines containing the name followed by "=", one per line, from
        // every sync run so far in the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Metrics")) {
            n += item.msg.contains(name + "=") ? 1 : 0;
        }
        return n;
    }

    private JSONObject serviceContact(String id) throws Exception {
        // Matches on facetId, the same id stored locally in SYNC1, and returns only the attributes
        // object, or null if no contact has that id.
        final JSONArray all = service.contacts();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("facetId").equals(id)) {
                return all.getJSONObject(i).getJSONObject("attributes");
            }
        }
        return null;
    }

    @Test
    public void firstSyncBringsEveryServiceContactAndStoresTokens() throws Exception {
        // Grace carries every attribute kind, so the first contact exercises each data mimetype
        // mapping asserted below.
        service.addContact(person("Grace", "Hopper", "+1 202 555 0142")
                .put("Emails", list(new JSONObject().put("Email", "grace@navy.example").put("Type", "WORK")))
                .put("Address", list(new JSONObject().put("Street", "1 Navy Way").put("City", "Arlington")
                        .put("Country", "US").put("Type", "WORK")))
                .put("Organization", new JSONObject().put("Company", "US Navy").put("Title", "Admiral"))
                .put("Im", list(new JSONObject().put("Protocol", "PROTOCOL_SKYPE").put("IMData", "grace.h")
                        .put("Type", "HOME")))
                .put("Website", list("https://cobol.example")).put("Notes", "First bug")
                .put("Photo", new JSONObject().put("Photo", "UE5H")));
        // An empty photo is skipped like any other empty value.
        service.addContact(person("First2", "Last2", "+1 555 2").put("Photo", ""));
        // Brings the total to 150, a much larger batch than any other test stores.
        for (int i = 3; i <= 150; i++) {
            service.addContact(person("First" + i, "Last" + i, "+1 555 " + i));
        }

        sync();

        final List<String> rows = rows();
        assertEquals(150, rows.size());
        assertEquals("1|1|0|Grace Hopper", rows.get(0));
        assertTrue(rows.contains("2|1|0|First2 Last2"));
        assertTrue(rows.contains("150|1|0|First150 Last150"));
        assertEquals("+1 202 555 0142", value("1", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertEquals("grace@navy.example", value("1", "vnd.android.cursor.item/email_v2", "data1"));
        assertEquals("Arlington", value("1", "vnd.android.cursor.item/postal-address_v2", "data7"));
        assertEquals("US", value("1", "vnd.android.cursor.item/postal-address_v2", "data10"));
        assertEquals("Admiral", value("1", "vnd.android.cursor.item/organization", "data4"));
        // The IM protocol name from the service is stored as its numeric protocol code in data5.
        assertEquals("3", value("1", "vnd.android.cursor.item/im", "data5"));
        assertEquals("https://cobol.example", value("1", "vnd.android.cursor.item/website", "data1"));
        assertEquals("First bug", value("1", "vnd.android.cursor.item/note", "data1"));
        // The photo lands in data15 as a blob whose content differs from the text the service
        // sent, so value() reads it through getBlob.
        assertEquals("PNG", value("1", "vnd.android.cursor.item/photo", "data15"));
        assertEquals("Last150", value("150", StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME));
        // Continuation token none ("null"), update token the service's change count.
        assertArrayEquals("null#150".getBytes(), SyncStateContract.Helpers.get(
                resolver.acquireContentProviderClient(AUTHORITY), ContactsContract.SyncState.CONTENT_URI, contacts));
    }

    @Test
    public void nextSyncAppliesServiceChangesAndFullFetchPrunes() throws Exception {
        // The service assigns ids in add order, so Ada is 1, Alan 2 and Grace 3; Edsger, added
        // later, becomes 4.
        for (String name : new String[] { "Ada", "Alan", "Grace" }) {
            service.addContact(person(name, "X", "+1"));
        }
        sync();
        service.addContact(person("Edsger", "X", "+2"));
        service.updateContact("1", person("Ada", "Lovelace", "+3"));
        service.deleteContact("2");

        // An incremental sync: Ada's update raises her version to 2, Alan's deletion removes row
        // 2, and Edsger is appended.
        sync();
        assertEquals(List.of("1|2|0|Ada Lovelace", "3|1|0|Grace X", "4|1|0|Edsger X"), rows());
        assertEquals("+3", value("1", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));

        // Without an update token the sync fetches everything and drops what the service lacks.
        service.deleteContact("3");
        // Applies the batch the command generates to write empty continuation and update tokens
        // into the sync state.
        resolver.applyBatch(AUTHORITY, new UpdateUpdateTokenCommand("", "", contacts.name, contacts.type).generate());
        sync();
        assertEquals(List.of("1|2|0|Ada Lovelace", "4|1|0|Edsger X"), rows());
    }

    /**
     * Builds Ada with one home address, one organization and one Skype IM, so each of these kinds
     * must map to exactly one data row.
     */
    private static JSONObject partial(String phone, String street, String company, String im) throws Exception {
        return person("Ada", "X", phone)
                .put("Address", list(new JSONObject().put("Street", street).put("Type", "HOME")))
                .put("Organization", new JSONObject().put("Company", company))
                .put("Im", list(new JSONObject().put("Protocol", "PROTOCOL_SKYPE").put("IMData", im).put("Type", "HOME")));
    }

    /** Every value of a data column of the raw contact with the server id, for the mimetype. */
    private List<String> values(String serverId, String mimetype, String column) {
        // Unlike value(), collects every matching row, so a stale row left beside a new one shows
        // up as a second list entry.
        final List<String> values = new ArrayList<String>();
        try (Cursor c = resolver.query(Data.CONTENT_URI, new String[] { column }, Data.MIMETYPE
                + " = ? AND " + Data.RAW_CONTACT_ID + " = ?", new String[] { mimetype, id(serverId) }, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    @Test
    public void changedPartialAddressOrganizationAndImReplaceTheirRows() throws Exception {
        service.addContact(partial("+1", "1 Old St", "Old Co", "ada"));
        sync();
        // Each changed value must replace its old row rather than add another, which the
        // single-element lists check.
        service.updateContact("1", partial("+1", "2 New St", "New Co", "ada.new"));
        sync();
        assertEquals(List.of("2 New St"), values("1", StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET));
        assertEquals(List.of("New Co"), values("1", Organization.CONTENT_ITEM_TYPE, Organization.COMPANY));
        assertEquals(List.of("ada.new"), values("1", Im.CONTENT_ITEM_TYPE, Im.DATA));

        // Only the phone changes; the address, organization and IM stay single rows.
        service.updateContact("1", partial("+2", "2 New St", "New Co", "ada.new"));
        sync();
        assertEquals(List.of("2 New St"), values("1", StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET));
        assertEquals(List.of("New Co"), values("1", Organization.CONTENT_ITEM_TYPE, Organization.COMPANY));
        assertEquals(List.of("ada.new"), values("1", Im.CONTENT_ITEM_TYPE, Im.DATA));
    }

    @Test
    public void deviceAdditionsAndEditsReachServiceAndConflictFetches() throws Exception {
        // Ada starts with a photo so the later upload can be checked to keep it on the service.
        service.addContact(person("Ada", "X", "+1").put("Photo", new JSONObject().put("Photo", "UE5H")));
        sync();
        final ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, contacts.name);
        raw.put(RawContacts.ACCOUNT_TYPE, contacts.type);
        final ContentValues name = new ContentValues();
        // Inserted without the sync-adapter flag, this device-created contact has no server id
        // until the upload assigns it 2.
        name.put(Data.RAW_CONTACT_ID, ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw)));
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, "New Person");
        resolver.insert(Data.CONTENT_URI, name);
        // An IM row without a protocol, as some apps store it, goes as a custom protocol.
        final ContentValues im = new ContentValues();
        im.put(Data.RAW_CONTACT_ID, name.getAsLong(Data.RAW_CONTACT_ID));
        im.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
        im.put(Im.DATA, "new.person");
        resolver.insert(Data.CONTENT_URI, im);
        // Editing Ada's phone dirties her raw contact so the upload sends it.
        editPhone("1", "+2");

        // The upload sends the new contact and the edit; the saved edit raises Ada's version to 2.
        sync(ContentResolver.SYNC_EXTRAS_UPLOAD);
        assertEquals(List.of("1|2|0|Ada X", "2|1|0|New Person"), rows());
        assertTrue(serviceContact("1").getString("Phone").contains("+2"));
        assertTrue(serviceContact("1").getString("Photo").contains("UE5H"));
        assertEquals("New Person", serviceContact("2").getString("Display Name"));
        assertTrue(serviceContact("2").getString("Im").contains("PROTOCOL_CUSTOM"));

        // Changed on the service too: the save gets 409, and the upload sync fetches.
        service.updateContact("1", person("Ada", "Remote", "+3"));
        // The local edit now conflicts with the remote change made just before it.
        editPhone("1", "+4");
        sync(ContentResolver.SYNC_EXTRAS_UPLOAD);
        // After the conflict the remote version 3 and phone +3 are stored, and the local +4 is
        // gone.
        assertEquals(List.of("1|3|0|Ada Remote", "2|1|0|New Person"), rows());
        assertEquals("+3", value("1", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
    }

    @Test
    public void deviceDeletionIsDeletedOnServiceThenRemoved() throws Exception {
        service.addContact(person("Ada", "X", "+1"));
        service.addContact(person("Alan", "X", "+2"));
        sync();
        // A delete without the sync-adapter flag leaves the row in place with dirty 1 until an
        // upload handles it.
        resolver.delete(RawContacts.CONTENT_URI, RawContacts.SYNC1 + " = ?", new String[] { "1" });
        assertEquals("1|1|1|Ada X", rows().get(0));

        // The upload deletes Ada on the service and only then removes the local row.
        sync(ContentResolver.SYNC_EXTRAS_UPLOAD);
        assertEquals(1, service.contacts().length());
        assertEquals(List.of("2|1|0|Alan X"), rows());
    }

    @Test
    public void reasonDemoModeAndFirstSyncCheck() throws Exception {
        service.addContact(person("Ada", "X", "+1"));
        // With the demo property set, the sync stores nothing.
        System.setProperty(DemoManager.DEMO_PROPERTY, "true");
        sync();
        assertEquals(0, rows().size());
        System.clearProperty(DemoManager.DEMO_PROPERTY);

        sync();
        // Only one PeriodicSyncCount line exists after both plain syncs.
        assertEquals(1, metric("PeriodicSyncCount"));
        final Uri accounts = Uri.parse("content://com.android.contacts/accounts");
        // The provider's accounts table records that a first sync completed.
        try (Cursor c = resolver.query(accounts, new String[] { "first_sync_done" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
        // The manual extra is counted as ManualSyncCount.
        sync(ContentResolver.SYNC_EXTRAS_MANUAL);
        assertEquals(1, metric("ManualSyncCount"));
        // The ADM initiator extra is counted under its own metric.
        sync("ADM");
        assertEquals(1, metric("AdmInitiatedSyncCount"));
        // Upload comes first and fetches nothing.
        service.addContact(person("Alan", "X", "+2"));
        sync(ContentResolver.SYNC_EXTRAS_UPLOAD, ContentResolver.SYNC_EXTRAS_MANUAL);
        assertEquals(1, rows().size());
        // Combined with upload, the manual flag adds no second manual count.
        assertEquals(1, metric("ManualSyncCount"));

        int firstSyncs = 0;
        // The first-sync intent is started exactly once across all the syncs above.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            firstSyncs += "com.amazon.dp.contacts.FIRST_SYNC".equals(intent.getAction()) ? 1 : 0;
        }
        assertEquals(1, firstSyncs);
    }

    @Test
    public void intervalFollowsAdmAndChangedRegistrationGoesToService() throws Exception {
        // The registration id obtained at boot; two syncs must send it to the service only once.
        final String booted = new ADM(app).getRegistrationId();
        sync();
        sync();
        assertEquals(List.of(booted), service.admRegistrationIds());
        // While registered, the period is a week in seconds.
        assertPeriod(604800);

        // Not registered: the default interval, and the adapter registers again.
        new ADM(app).startUnregister();
        // Lets the unregister job finish before the sync looks at registration.
        ShadowRunningJobScheduler.awaitJobs();
        sync();
        // Unregistered, the period falls to 12 hours in seconds.
        assertPeriod(43200);
        // Waits for the registration the adapter starts, so the next sync can send the new id.
        ShadowRunningJobScheduler.awaitJobs();
        sync();
        // The service has received both ids, in order, each once.
        assertEquals(List.of(booted, new ADM(app).getRegistrationId()), service.admRegistrationIds());
        assertPeriod(604800);
    }

    private void assertPeriod(long seconds) {
        // Requires exactly one periodic sync with a period within 20% of the expected value; for
        // 604800 that accepts 483840 to 725760.
        final long period = ContentResolver.getPeriodicSyncs(contacts, AUTHORITY).get(0).period;
        assertEquals(1, ContentResolver.getPeriodicSyncs(contacts, AUTHORITY).size());
        assertTrue(period + " for " + seconds, period >= seconds * 0.8 && period <= seconds * 1.2);
    }

    @Test
    public void cancelStopsTheStepAndSkipsTheRest() throws Exception {
        // Sixty contacts give the delete step enough work to be cancelled part way.
        for (int i = 1; i <= 60; i++) {
            service.addContact(person("First" + i, "X", "+1"));
        }
        sync();
        // Deletes every contact but 60 locally, queuing 59 service deletions; contact 60 is then
        // dirtied and a new service contact 61 appears.
        resolver.delete(RawContacts.CONTENT_URI, RawContacts.SYNC1 + " <> ?", new String[] { "60" });
        editPhone("60", "+2");
        service.addContact(person("Alan", "X", "+3"));

        // start returns while the sync runs, so the test can cancel it mid-step.
        final SyncManagerStub running = SyncManagerStub.start(contacts, new Bundle());
        final long end = System.currentTimeMillis() + 60000;
        // Spins until the first deletion reaches the service, for at most one minute, so the
        // cancel lands inside the delete step.
        while (service.contacts().length() == 61 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        running.cancel();
        running.await();
        // Deletions stopped, the edit not sent, the service's new contact not fetched.
        assertTrue(service.contacts().length() > 2);
        assertTrue(rows().contains("60|1|1|First60 X"));
        assertNull(id("61"));
    }

    @Test
    public void failingStepIsCountedAndNextStepsRun() throws Exception {
        service.addContact(person("Ada", "X", "+1"));
        service.addContact(person("Alan", "X", "+2"));
        sync();
        resolver.delete(RawContacts.CONTENT_URI, RawContacts.SYNC1 + " = ?", new String[] { "1" });
        editPhone("2", "+3");
        // Closing the service makes every network step of the next sync fail.
        service.close();

        sync();
        // Each failed step is counted once and the later steps still run, with one overall failure
        // counted as well.
        assertEquals(1, metric("SyncLocalDeleteFailureCount"));
        assertEquals(1, metric("SendLocalUpdatesFailureCount"));
        assertEquals(1, metric("RemoteToLocalSyncFailureCount"));
        assertEquals(1, metric("ContactsSyncFailureCount"));
    }
}
