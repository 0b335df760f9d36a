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
import android.os.Looper;
import android.provider.ContactsContract;

import com.amazon.device.messaging.ADM;
import com.amazon.dp.contacts.service.AccountSetupService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String AUTHORITY = ContactsContract.AUTHORITY;
    private static final String MIGRATE = "com.amazon.dp.contacts.action.MIGRATE_LEGACY_CONTACTS";
    private static final String ADDED = "com.amazon.dcp.sso.action.account.added";
    private static final String REMOVED = "com.amazon.dcp.sso.action.account.removed";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account user = new Account("amzn1.account.USER", "com.amazon.account");
    private final Account contacts = new Account("Contacts", "com.amazon.dp.contacts");

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int sent(String action) {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private Account[] contactsAccounts() {
        return AccountManager.get(app).getAccountsByType("com.amazon.dp.contacts");
    }

    @Test
    public void bootCreatesAccountMigratesRegistersAdmAndCopiesLegacySync() {
        shadowOf(AccountManager.get(app)).addAccount(user);

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(contacts, contactsAccounts()[0]);
        assertEquals(1, sent(MIGRATE));
        assertNotNull(new ADM(app).getRegistrationId());
        assertEquals(1, sent(ADM.ACTION_REGISTRATION));
        assertEquals(1, ContentResolver.getIsSyncable(contacts, AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(contacts, AUTHORITY));
    }

    @Test
    public void bootSkipsWithoutUserOrWithAccountAndKeepsLegacySyncOff() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(0, contactsAccounts().length);
        assertEquals(0, sent(MIGRATE));
        assertNull(new ADM(app).getRegistrationId());

        shadowOf(AccountManager.get(app)).addAccount(user);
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
        broadcast(ADDED);
        assertNull(new ADM(app).getRegistrationId());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(AccountManager.get(app)).addAccount(user);
        broadcast(ADDED);
        assertNotNull(new ADM(app).getRegistrationId());
        assertEquals(1, sent(ADM.ACTION_REGISTRATION));
        assertTrue(ContentResolver.getSyncAutomatically(user, AUTHORITY));

        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(AccountSetupService.class.getName(), work.getComponent().getClassName());
        ServiceController<AccountSetupService> service =
                Robolectric.buildService(AccountSetupService.class, work).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(contacts, contactsAccounts()[0]);
        assertEquals(1, ContentResolver.getIsSyncable(contacts, AUTHORITY));
        assertEquals(1, sent(ADM.ACTION_REGISTRATION));
    }

    @Test
    public void accountRemovedDeletesAccountAndUnregistersAdm() {
        shadowOf(AccountManager.get(app)).addAccount(contacts);
        new ADM(app).startRegister();
        String id = new ADM(app).getRegistrationId();

        broadcast(REMOVED);

        assertEquals(0, contactsAccounts().length);
        assertNull(new ADM(app).getRegistrationId());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(id, sent.get(sent.size() - 1).getStringExtra(ADM.EXTRA_UNREGISTERED));
    }
}
