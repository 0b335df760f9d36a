/*
 * Tests the app's receivers for boot, account-added and account-removed broadcasts. When a user
 * account exists, they create the contacts account, send the migration broadcast, register with
 * the push service and set up sync on the contacts account. On account removal they delete the
 * contacts account and unregister. broadcast waits for the jobs the receivers start. sent counts
 * the broadcasts the app has recorded with a given action.
 */
package com.amazon.dp.contacts.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.ContactsContract;

import com.amazon.device.messaging.ADM;
import com.amazon.dp.contacts.host.ShadowRunningJobScheduler;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String AUTHORITY = ContactsContract.AUTHORITY;
    private static final String MIGRATE = "com.amazon.dp.contacts.action.MIGRATE_LEGACY_CONTACTS";
    private static final String ADDED = "com.amazon.dcp.sso.action.account.added";
    private static final String REMOVED = "com.amazon.dcp.sso.action.account.removed";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account user = new Account("amzn1.account.USER", "com.amazon.account");
    private final Account contacts = new Account("Contacts", "com.amazon.dp.contacts");

    private void broadcast(String action) throws Exception {
        app.sendBroadcast(new Intent(action));
        ShadowRunningJobScheduler.awaitJobs();
    }

    private int sent(String action) {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // getBroadcastIntents also records broadcasts the test sent itself, so this count is
            // only used for actions the test never sends.
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private Account[] contactsAccounts() {
        return AccountManager.get(app).getAccountsByType("com.amazon.dp.contacts");
    }

    @Test
    public void bootCreatesAccountMigratesRegistersAdmAndCopiesLegacySync() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(user);

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        // The created account is named "Contacts" and has the app's account type.
        assertEquals(contacts, contactsAccounts()[0]);
        assertEquals(1, sent(MIGRATE));
        assertNotNull(new ADM(app).getRegistrationId());
        assertEquals(1, sent(ADM.ACTION_REGISTRATION));
        // After boot the contacts account is syncable and syncs automatically.
        assertEquals(1, ContentResolver.getIsSyncable(contacts, AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(contacts, AUTHORITY));
    }

    @Test
    public void bootSkipsWithoutUserOrWithAccountAndKeepsLegacySyncOff() throws Exception {
        // With no user account, boot creates no account, sends no migration and makes no
        // registration.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(0, contactsAccounts().length);
        assertEquals(0, sent(MIGRATE));
        assertNull(new ADM(app).getRegistrationId());

        shadowOf(AccountManager.get(app)).addAccount(user);
        // Making the user account unsyncable leaves the new contacts account unsyncable too.
        ContentResolver.setIsSyncable(user, AUTHORITY, 0);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(0, ContentResolver.getIsSyncable(contacts, AUTHORITY));

        // The account is there now: a second boot changes nothing.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, contactsAccounts().length);
        assertEquals(1, sent(MIGRATE));
        assertEquals(0, ContentResolver.getIsSyncable(contacts, AUTHORITY));
    }

    @Test
    public void accountAddedRegistersAdmSetsSyncAndSetsUpContactsAccount() throws Exception {
        // With no user account, the account-added broadcast does nothing.
        broadcast(ADDED);
        assertNull(new ADM(app).getRegistrationId());
        assertEquals(0, contactsAccounts().length);

        shadowOf(AccountManager.get(app)).addAccount(user);
        broadcast(ADDED);
        assertNotNull(new ADM(app).getRegistrationId());
        assertEquals(1, sent(ADM.ACTION_REGISTRATION));
        // Automatic sync is switched on for the user account itself.
        assertTrue(ContentResolver.getSyncAutomatically(user, AUTHORITY));
        // The account setup job.
        assertEquals(contacts, contactsAccounts()[0]);
        assertEquals(1, ContentResolver.getIsSyncable(contacts, AUTHORITY));
        // The account setup job sends no second registration.
        assertEquals(1, sent(ADM.ACTION_REGISTRATION));
    }

    @Test
    public void accountRemovedDeletesAccountAndUnregistersAdm() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(contacts);
        new ADM(app).startRegister();
        String id = new ADM(app).getRegistrationId();

        // Removing the account deletes the contacts account, clears the registration, and sends,
        // as its last broadcast, the old id in EXTRA_UNREGISTERED.
        broadcast(REMOVED);

        assertEquals(0, contactsAccounts().length);
        assertNull(new ADM(app).getRegistrationId());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(id, sent.get(sent.size() - 1).getStringExtra(ADM.EXTRA_UNREGISTERED));
    }
}
