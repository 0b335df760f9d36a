package com.amazon.dp.contacts.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.amazon.device.messaging.ADM;
import com.amazon.dp.contacts.host.ContactsWebService;
import com.amazon.dp.contacts.host.ShadowRunningJobScheduler;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private static final String PKG = "com.amazon.dp.contacts";
    private static final String AUTHORITY = ContactsContract.AUTHORITY;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The contacts account whose account type is the package name; this is the account the ADM
     * syncs target.
     */
    private final Account contacts = new Account("Contacts", PKG);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private ContactsWebService service;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new web service. Its URL goes into a system property, which tearDown
        // clears.
        service = ContactsWebService.start();
        System.setProperty("contacts.service.url", service.getBaseUrl());
        // A user account and the contacts account both exist before each test.
        shadowOf(AccountManager.get(app)).addAccount(new Account("amzn1.account.USER", "com.amazon.account"));
        shadowOf(AccountManager.get(app)).addAccount(contacts);
    }

    @After
    public void tearDown() {
        System.clearProperty("contacts.service.url");
        service.close();
    }

    /** The push service's answer or message: a broadcast to the app, run to the end of its work. */
    private void push(Intent intent) throws Exception {
        // The broadcast is addressed to the app's package with the package name as its category.
        // awaitJobs then blocks until the jobs started by the receiver have finished.
        app.sendBroadcast(intent.setPackage(PKG).addCategory(PKG));
        ShadowRunningJobScheduler.awaitJobs();
    }

    private void run(Class<? extends Service> handler, Intent work) throws Exception {
        // Starts the handler with startId 1, then polls for up to 100 × 20 ms for stopSelf, which
        // marks that the handler's work is done.
        Service started = Robolectric.buildService(handler, work).create().startCommand(0, 1).get();
        for (int i = 0; i < 100 && !shadowOf(started).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(started).isStoppedBySelf());
    }

    private Intent message(String message) {
        // The timestamp is set 1200 ms in the past, so the arrival-latency metric has a positive
        // delay to record.
        return new Intent(ADM.ACTION_RECEIVE).putExtra("message", message)
                .putExtra("timeStamp", System.currentTimeMillis() - 1200);
    }

    /** How often the metrics stand-ins recorded a metric of this name. */
    private long recorded(String metric) {
        // This is a contains match, so a metric whose name contains another metric's name would be
        // counted under both.
        return ShadowLog.getLogs().stream()
                .filter(item -> item.msg.startsWith("record ") && item.msg.contains(metric)).count();
    }

    /** The one alarm set for ADMPendingSyncReceiver, or null. */
    private ScheduledAlarm pendingSync() {
        // Fails the test if more than one pending-sync alarm exists, because the receiver must
        // keep at most one.
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (ADMPendingSyncReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                assertEquals(null, found);
                found = alarm;
            }
        }
        return found;
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        // Sending the PendingIntent queues the broadcast; idling the main looper runs the
        // receiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int admSyncs() {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(contacts, AUTHORITY);
        // The status is null when no sync was requested. syncRequests counts every request for the
        // account, but only when the last request's extras name "ADM" as the initiator.
        return status == null || !"ADM".equals(status.syncExtras.getString("SYNC_INITIATOR"))
                ? 0 : status.syncRequests;
    }

    /** The app asks the push stand-in to register; its answer reaches the app's receiver. */
    private String register() throws Exception {
        new ADM(app).startRegister();
        ShadowRunningJobScheduler.awaitJobs();
        return new ADM(app).getRegistrationId();
    }

    @Test
    public void registrationSendsIdToServiceAndSavesIt() throws Exception {
        String id = register();

        // A singleton list means the id reached the service exactly once.
        assertEquals(Collections.singletonList(id), service.admRegistrationIds());
        assertEquals(id, prefs.getString("SAVED_ADM_REGISTRATION_ID", ""));
    }

    @Test
    public void sameIdIsNotSentAgainErrorIsCountedAndUnregisterClearsSavedId() throws Exception {
        String id = register();
        push(new Intent(ADM.ACTION_REGISTRATION).putExtra(ADM.EXTRA_REGISTRATION_ID, id));
        // Receiving the same id a second time sends nothing new.
        assertEquals(Collections.singletonList(id), service.admRegistrationIds());

        push(new Intent(ADM.ACTION_REGISTRATION).putExtra(ADM.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        assertEquals(1, recorded("AdmRegistrationError"));

        new ADM(app).startUnregister();
        ShadowRunningJobScheduler.awaitJobs();
        // The default is null, so this passes only if an empty string was actually stored, not if
        // the key is missing.
        assertEquals("", prefs.getString("SAVED_ADM_REGISTRATION_ID", null));
    }

    @Test
    public void syncMessageRequestsAdmSyncAndRecordsArrivalLatency() throws Exception {
        push(message("sync"));

        assertEquals(1, admSyncs());
        assertEquals(1, recorded("AdmSyncMessageArrivalLatency"));
        assertEquals(null, pendingSync());
    }

    @Test
    public void syncMessageWhileSyncRunsOrPendingIsPostponedUntilNoSyncIsActive() throws Exception {
        // A pending sync counts as active, so the message that follows must be postponed.
        ContentResolver.requestSync(contacts, AUTHORITY, new Bundle());
        long before = System.currentTimeMillis();
        push(message("sync"));
        ScheduledAlarm alarm = pendingSync();
        // The postponed sync is set at least 15000 ms after the message arrived.
        assertTrue(alarm.triggerAtTime >= before + 15000);

        // Pending: a second message only moves the one alarm.
        ContentResolver.cancelSync(contacts, AUTHORITY);
        // No sync is active now, but an alarm is already pending, so the message only replaces
        // that alarm and requests no sync.
        push(message("sync"));
        assertEquals(0, admSyncs());
        assertTrue(pendingSync() != alarm);

        // The alarm fires while a sync runs: rescheduled; once none runs: the ADM sync.
        ContentResolver.requestSync(contacts, AUTHORITY, new Bundle());
        alarm = pendingSync();
        fire(alarm);
        assertTrue(pendingSync() != alarm);
        ContentResolver.cancelSync(contacts, AUTHORITY);
        // With no sync active, firing the alarm requests the ADM sync once and leaves no alarm and
        // no pending flag behind.
        fire(pendingSync());
        assertEquals(1, admSyncs());
        assertEquals(null, pendingSync());
        assertFalse(new ADMPendingSyncReceiver().isSyncPending(app));
    }

    @Test
    public void otherMessagesAreCountedInvalidAndDropped() throws Exception {
        // A message with an unknown text and an intent with no message at all each count once as
        // invalid.
        push(message("refresh"));
        push(new Intent(ADM.ACTION_RECEIVE));

        assertEquals(0, admSyncs());
        assertEquals(2, recorded("AdmInvalidMessageReceived"));
        assertEquals(null, pendingSync());
    }

    @Test
    public void legacyHandlerRegistersAndSyncsTheSameWay() throws Exception {
        // The legacy service is started directly with the intents, not through a broadcast, and
        // must give the same results.
        run(ADMLegacyMessageHandlerService.class,
                new Intent(ADM.ACTION_REGISTRATION).putExtra(ADM.EXTRA_REGISTRATION_ID, "legacy-id"));
        run(ADMLegacyMessageHandlerService.class, message("sync"));

        assertEquals(Collections.singletonList("legacy-id"), service.admRegistrationIds());
        assertEquals(1, admSyncs());
        assertEquals(1, recorded("AdmSyncMessageArrivalLatency"));
    }
}
