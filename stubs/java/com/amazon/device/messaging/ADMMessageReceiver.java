package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the push messaging library's receiver: hands each registration answer or message to
 * the job handler class when one is registered, else to the legacy handler service.
 */
public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<?> mLegacyHandler;
    private Class<?> mJobHandler;
    private int mJobId;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> legacyHandler) {
        mLegacyHandler = legacyHandler;
    }

    public void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobHandler,
            int jobId) {
        mJobHandler = jobHandler;
        mJobId = jobId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mJobHandler != null) {
            ADMMessageHandlerJobBase.enqueueWork(context, mJobHandler, mJobId, intent);
        } else {
            context.startService(new Intent(intent).setClass(context, mLegacyHandler));
        }
    }
}
