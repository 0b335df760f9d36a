package com.amazon.dp.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A SyncService for keeping local contact data in sync with cloud data
 */
public class DpContactSyncService extends Service {
    /**
     * The sync adapter shared by all bindings of this service.
     */
    private static ContactSyncAdapter sSyncAdapter = null;

    /**
     * A lock to ensure multiple threads can't enter the constructor at the same time.
     */
    private static final Object sSyncAdapterLock = new Object();

    /**
     * Double-checked creation keeps one adapter per process, so all bindings share its cancel
     * state.
     */
    @Override
    public void onCreate() {
        /*
         * Create the sync adapter as a singleton.
         */
        if (sSyncAdapter == null) {
            synchronized (sSyncAdapterLock) {
                if (sSyncAdapter == null) {
                    // The application context is used so the static adapter does not hold this
                    // service.
                    sSyncAdapter = new ContactSyncAdapter(getApplicationContext());
                }
            }
        }
    }

    /**
     * Android calls this method in order to get the needed reference for a sync.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so the adapter exists here.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
