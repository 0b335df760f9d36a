package com.amazon.dp.contacts.syncCommandSink;

import android.content.Context;

/**
 *
 * This class is to create and determine if a contact facet should be synced to the contacts' db.
 *
 */
public class DpPrefFilterSyncCommandSink extends PrefFilterSyncCommandSink {

    private static final String TAG = DpPrefFilterSyncCommandSink.class.getName();

    /**
     * PrefFilterSyncCommandSink forces ALL for this key, so the value stored under it never
     * narrows the sync.
     */
    public static final String PREF_KEY = "dp_sync_filter";

    public DpPrefFilterSyncCommandSink(Context context, SyncCommandSink sink) {
        mContext = context;
        mSink = sink;
        mPrefKey = PREF_KEY;
        // Must equal the account type that getPrefFilterSinkByAccount checks when it picks this
        // sink.
        mAccountType =  "com.amazon.account";
    }

}
