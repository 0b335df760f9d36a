/*
 * Routes incoming ADM intents to ADMLegacyMessageHandlerService. When the device's ADM library
 * supports job-based handling, it also registers ADMMessageHandlerService under a fixed job id.
 */
package com.amazon.dp.contacts.adm;

import android.util.Log;

import com.amazon.device.messaging.ADMMessageReceiver;

/**
 * Contacts-specific implementation of ADMMessageReceiver.
 */
public class ContactsADMMessageReceiver extends ADMMessageReceiver {
    private static final String TAG = ContactsADMMessageReceiver.class.getName();
    private static final int JOB_ID = 10204;

    public ContactsADMMessageReceiver() {
        super(ADMLegacyMessageHandlerService.class);
        // only register the job service when the ADM library provides job based message handling
        boolean admJobMessagesSupported;
        try {
            // Support is decided by looking the class up by name at runtime. If it is absent, only
            // the service passed to super receives messages.
            Class.forName("com.amazon.device.messaging.ADMMessageHandlerJobBase");
            admJobMessagesSupported = true;
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "Job based ADM is not available");
            admJobMessagesSupported = false;
        }
        if(admJobMessagesSupported) {
            registerJobServiceClass(ADMMessageHandlerService.class, JOB_ID);
        }
    }
}
