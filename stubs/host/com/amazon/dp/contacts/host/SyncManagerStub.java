package com.amazon.dp.contacts.host;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.amazon.dp.contacts.sync.DpContactSyncService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBinder.CallingIdentity;

/**
 * Stands for Android's sync manager running one sync of the app's sync adapter: it binds
 * DpContactSyncService with the android.content.SyncAdapter action, calls startSync on the
 * ISyncAdapter binder the service returns, and waits until the adapter reports onFinished through
 * the ISyncContext it was given and its sync thread has ended. cancel() is the manager's
 * cancelSync on the same binder. Both calls come from the system's uid, as the adapter ignores
 * calls from any other.
 */
public class SyncManagerStub {
    private final CountDownLatch mFinished = new CountDownLatch(1);
    private volatile Thread mSyncThread;
    private final ISyncContext.Stub mSyncContext = new ISyncContext.Stub() {
        @Override
        public void sendHeartbeat() {
        }

        @Override
        public void onFinished(SyncResult result) {
            mSyncThread = Thread.currentThread();
            mFinished.countDown();
        }
    };
    private final ISyncAdapter mAdapter;

    private SyncManagerStub() {
        final Intent intent = new Intent("android.content.SyncAdapter")
                .setClass(RuntimeEnvironment.getApplication(), DpContactSyncService.class);
        mAdapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(
                DpContactSyncService.class, intent).create().get().onBind(intent));
    }

    /** Starts a sync of the account's contacts with the given extras. */
    public static SyncManagerStub start(Account account, Bundle extras) throws RemoteException {
        final SyncManagerStub sync = new SyncManagerStub();
        final CallingIdentity caller = fromSystem();
        try {
            sync.mAdapter.startSync(sync.mSyncContext, ContactsContract.AUTHORITY, account, extras);
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(caller);
        }
        return sync;
    }

    /** Runs a sync of the account's contacts with the given extras to its end. */
    public static void sync(Account account, Bundle extras) throws Exception {
        start(account, extras).await();
    }

    public void cancel() throws RemoteException {
        final CallingIdentity caller = fromSystem();
        try {
            mAdapter.cancelSync(mSyncContext);
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(caller);
        }
    }

    /** Makes this thread's binder calls come from the system; returns the identity it had. */
    private static CallingIdentity fromSystem() {
        return ShadowBinder.setCallingIdentityForCurrentThread(
                CallingIdentity.newBuilder().setUid(Process.SYSTEM_UID).build());
    }

    public void await() throws InterruptedException {
        if (!mFinished.await(2, TimeUnit.MINUTES)) {
            throw new IllegalStateException("The sync did not finish");
        }
        // onFinished comes before the adapter forgets the sync; a sync started before that is
        // refused as already in progress.
        if (mSyncThread != Thread.currentThread()) {
            mSyncThread.join();
        }
    }
}
