/*
 * Tests ConfigurationSyncService through the alarms that PeriodicConfigSyncUtils schedules. The
 * remote configuration is served from a temp file named by a system property; while that property
 * is unset, the sync fails. fire starts the service with an alarm's intent and idles every looper
 * except the main one until the work ends. The service stores the times of its last attempt and
 * last success in default preferences, and backdate moves those times back to make a sync due
 * again.
 */
package com.amazon.dp.contacts.service;

import static com.amazon.dp.contacts.service.ConfigurationSyncService.EXTRA_RETRY_ATTEMPT;
import static com.amazon.dp.contacts.service.ConfigurationSyncService.PREF_LAST_SUCCESSFUL_SYNC;
import static com.amazon.dp.contacts.service.ConfigurationSyncService.PREF_LAST_SYNC_ATTEMPT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.amazon.dp.contacts.utils.ArcusSettingsHelper;
import com.amazon.dp.contacts.utils.Constants;
import com.amazon.dp.contacts.utils.FileUtils;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationSyncJobsTest {
    /**
     * Equal to DEFAULT_SYNC_RETRY_INTERVAL_MILLIS, the one-hour retry delay the assertions expect.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private ShadowAlarmManager alarms;
    private SharedPreferences prefs;
    private File remote;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The application sets up the configuration and its periodic sync off the main thread.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(50);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        remote = File.createTempFile("remote", ".json");
    }

    @After
    public void tearDown() {
        // Clearing the property makes the next test start with no remote file. Clearing INSTANCES
        // makes it start with no cached manager.
        System.clearProperty(RemoteConfigurationManager.REMOTE_FILE_PROPERTY);
        remote.delete();
        // The stand-in's managers live in a static map that outlasts this test's application.
        ReflectionHelpers.<Map<?, ?>>getStaticField(RemoteConfigurationManager.class, "INSTANCES")
                .clear();
    }

    @Test
    public void dueSyncAdoptsChangedConfigurationRecordsSuccessAndReschedules() throws Exception {
        // The remote configuration changes the repeat interval to 2 hours and the US sync interval
        // to 1800 s.
        serveRemote("configSyncRepeatIntervalMillis", 2 * HOUR,
                "USAmazon.defaultSyncIntervalSec", 1800);
        // Before any sync runs, 43200 s comes from the bundled default configuration.
        assertEquals(43200, ArcusSettingsHelper.defaultSyncIntervalSec(app));

        fire(alarms.peekNextScheduledAlarm());

        assertEquals(2 * HOUR, configuration().getLong("configSyncRepeatIntervalMillis"));
        long success = prefs.getLong(PREF_LAST_SUCCESSFUL_SYNC, 0);
        assertTrue(success > 0);
        // A successful sync stores the same time as both its attempt and its success.
        assertEquals(success, prefs.getLong(PREF_LAST_SYNC_ATTEMPT, 0));
        // Rescheduling replaced the periodic alarm: there is still only one, now at 2 hours, with
        // its first trigger set to now.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm periodic = alarms.peekNextScheduledAlarm();
        assertEquals(2 * HOUR, periodic.getIntervalMs());
        assertEquals(SystemClock.elapsedRealtime(), periodic.getTriggerAtMs());
        // The sync adapter's interval now comes from the synced configuration.
        assertEquals(1800, ArcusSettingsHelper.defaultSyncIntervalSec(app));

        // Once due again, the same remote configuration is recorded as a success.
        backdate(2 * HOUR);
        fire(periodic);
        // The check is >= rather than >, because both syncs can fall in the same millisecond.
        assertTrue(prefs.getLong(PREF_LAST_SUCCESSFUL_SYNC, 0) >= success);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void failedSyncRetriesUntilTheLimitAndSyncsNotDueDoNothing() throws Exception {
        // No remote file is served, so every sync fails. Each failure n schedules retry n one hour
        // ahead, and backdating by an hour makes the next attempt due.
        ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        for (int attempt = 1; attempt <= 3; attempt++) {
            fire(next);
            next = retryAlarm();
            assertEquals(attempt, savedIntent(next).getIntExtra(EXTRA_RETRY_ATTEMPT, 0));
            assertEquals(SystemClock.elapsedRealtime() + HOUR, next.getTriggerAtMs());
            assertEquals(0, prefs.getLong(PREF_LAST_SUCCESSFUL_SYNC, 0));
            backdate(HOUR);
        }
        fire(next);
        // A fourth failure schedules no retry past 3, so the only retry alarm still carries
        // attempt 3.
        assertEquals(3, savedIntent(retryAlarm()).getIntExtra(EXTRA_RETRY_ATTEMPT, 0));

        // Not due: the last attempt, or the last success, is too recent.
        long attempt = prefs.getLong(PREF_LAST_SYNC_ATTEMPT, 0);
        // Firing again straight away finds the last attempt too recent, so the attempt time does
        // not change.
        fire(next);
        assertEquals(attempt, prefs.getLong(PREF_LAST_SYNC_ATTEMPT, 0));
        // With no attempt recorded and a success 23 hours ago, less than the 24-hour repeat
        // interval, the sync is still not due.
        prefs.edit().putLong(PREF_LAST_SYNC_ATTEMPT, 0)
                .putLong(PREF_LAST_SUCCESSFUL_SYNC, System.currentTimeMillis() - 23 * HOUR)
                .commit();
        fire(next);
        assertEquals(0, prefs.getLong(PREF_LAST_SYNC_ATTEMPT, 0));
    }

    @Test
    public void syncAdapterSettingsFollowTheUsersRealmWithDefaults() throws Exception {
        // The US push sync interval becomes 1200 s. EU turns push off, sets its sync interval to
        // 600 s and drops its push sync interval.
        serveRemote("USAmazon.admDefaultSyncIntervalSec", 1200,
                "EUAmazon.admEnabled", false, "EUAmazon.defaultSyncIntervalSec", 600,
                "EUAmazon.admDefaultSyncIntervalSec", null);
        fire(alarms.peekNextScheduledAlarm());

        // Nobody signed in: US.
        assertTrue(ArcusSettingsHelper.admEnabled(app));
        assertEquals(1200, ArcusSettingsHelper.admDefaultSyncIntervalSec(app));
        assertEquals(43200, ArcusSettingsHelper.defaultSyncIntervalSec(app));

        AccountManager accounts = AccountManager.get(app);
        Account user = new Account("amzn1.account.user", "com.amazon.account");
        accounts.addAccountExplicitly(user, null, null);
        // This PFM user data on the signed-in account selects the EU values, as the assertions
        // below show.
        accounts.setUserData(user, "PFM", "A1F83G8C2ARO7P");
        assertFalse(ArcusSettingsHelper.admEnabled(app));
        // Because the EU key was dropped, the push sync interval falls back to 604800 s, which is
        // 7 days.
        assertEquals(604800, ArcusSettingsHelper.admDefaultSyncIntervalSec(app));
        assertEquals(600, ArcusSettingsHelper.defaultSyncIntervalSec(app));

        // An unknown PFM value falls back to the US values.
        accounts.setUserData(user, "PFM", "UNKNOWN");
        assertEquals(1200, ArcusSettingsHelper.admDefaultSyncIntervalSec(app));
    }

    /** Serves the default configuration with the given changes (a null value drops the key). */
    private void serveRemote(Object... changes) throws Exception {
        // Changes are applied as key/value pairs. For example, ("a", 1, "b", null) sets a to 1
        // and, because org.json's put with null removes a key, drops b.
        JSONObject json = FileUtils.readJsonFile(app.getAssets(),
                Constants.DEFAULT_CONFIGURATION_FILE_NAME);
        for (int i = 0; i < changes.length; i += 2) {
            json.put((String) changes[i], changes[i + 1]);
        }
        Files.write(remote.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(RemoteConfigurationManager.REMOTE_FILE_PROPERTY, remote.getPath());
    }

    /** As Android does when the alarm goes off: starts the service with the alarm's intent. */
    private void fire(ScheduledAlarm alarm) {
        // The service does its work on a looper other than main. Idling every such looper runs
        // that work to the end before any assertion is made.
        Robolectric.buildService(ConfigurationSyncService.class, savedIntent(alarm))
                .create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static Intent savedIntent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private ScheduledAlarm retryAlarm() {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // A retry alarm is one-shot, so its interval is 0, while the periodic alarm has a
            // nonzero interval.
            if (alarm.getIntervalMs() == 0) {
                return alarm;
            }
        }
        throw new AssertionError("no retry alarm");
    }

    /** Moves the recorded sync times back, as if that much time had passed. */
    private void backdate(long millis) {
        SharedPreferences.Editor editor = prefs.edit();
        // Only keys that are present are moved back, so a missing time does not turn into a
        // negative one.
        for (String key : new String[] {PREF_LAST_SYNC_ATTEMPT, PREF_LAST_SUCCESSFUL_SYNC}) {
            if (prefs.contains(key)) {
                editor.putLong(key, prefs.getLong(key, 0) - millis);
            }
        }
        editor.commit();
    }

    private static JSONObject configuration() {
        // Reads through the registered manager, which is the one the service updated.
        return RemoteConfigurationManager.getInstance(Constants.CONFIGURATION_APP_ID)
                .openConfiguration().getAsJsonObject();
    }
}
