package com.amazon.dp.contacts.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.amazon.dp.contacts.utils.AccountsUtils;

/**
 * This class is a BroadcastReceiver that listens to a Dp specific intent of
 * removing contacts rather than relying on the system intents of a user
 * removing accounts. A user might have multiple accounts on their device.
 * Receiving this intent means we should remove the contacts account and
 * unregister from ADM.
 */
public class DpContactsAccountRemovedReceiver extends BroadcastReceiver {

    private static final String TAG = DpContactsAccountRemovedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received DCP account removed intent");
        // The account is deleted before the ADM check, so it goes even when there is nothing to
        // unregister.
        AccountsUtils.deleteAmazonContactsAccount(context);

        // Unregister ADM
        final ADM adm = new ADM(context);
        // A null registration id means there is no registration to undo, so unregistering is
        // skipped.
        if (adm.getRegistrationId() != null) {
            Log.d(TAG, "Unregistering ADM");
            adm.startUnregister();
        }
    }

}
