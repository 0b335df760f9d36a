/*
 * Checks that the application class named in the manifest starts up. It verifies that the
 * application exposes itself as the static context, that it creates the metric factory, and that
 * it schedules the periodic configuration sync with a configuration manager registered.
 */
package com.amazon.dp.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.amazon.dp.contacts.service.ConfigurationSyncService;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.dp.contacts.utils.Constants;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncAdapterApplicationTest {

    @Test
    public void startsFromManifestAndSchedulesConfigurationSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(ContactsSyncAdapterApplication.class, app.getClass());
        assertSame(app, ContactsSyncAdapterApplication.getContactApplicationContext());
        assertNotNull(AmazonMetricsUtil.getMetricFactory());
        assertEquals("Contacts", app.getString(R.string.amazon_account_name));

        // The configuration manager and the periodic sync are set up off the main thread.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The setup runs off the main thread, so the test polls for up to 100 × 50 ms = 5 s until
        // an alarm appears.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(50);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 86400000 ms is 24 hours, the repeat interval the startup configuration gives.
        assertEquals(86400000L, alarm.getIntervalMs());
        // The saved intent of the alarm's PendingIntent shows that the alarm starts
        // ConfigurationSyncService with the sync action, as newSyncIntent builds it.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ConfigurationSyncService.ACTION_SYNC_CONFIG, intent.getAction());
        assertEquals(ConfigurationSyncService.class.getName(), intent.getComponent().getClassName());
        assertNotNull(RemoteConfigurationManager.getInstance(Constants.CONFIGURATION_APP_ID));
    }
}
